/*
 * Reads and writes every key in one private SharedPreferences file. Each write goes through apply,
 * which commits to disk in the background.
 */
package com.galdania.scroll.common.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value settings of the app, kept in one SharedPreferences file across launches.
 */
object SpUtil {
    private const val FILE = "scroll_sp"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Called with no default, or with a nullable one, this overload returns null for a missing
     * key.
     */
    fun getString(context: Context, key: String, default: String? = null): String? =
        sp(context).getString(key, default)

    /**
     * Both overloads have the same JVM signature because nullability is erased, so this one gets
     * its own JVM name. A non-null default picks it and never returns null.
     */
    @JvmName("getStringOrDefault")
    fun getString(context: Context, key: String, default: String): String =
        sp(context).getString(key, default) ?: default

    /**
     * A missing key reads as an empty string here.
     */
    fun getStringOrEmpty(context: Context, key: String): String = getString(context, key) ?: ""

    fun putString(context: Context, key: String, value: String?) {
        // Writing a null value has the same effect as removing the key.
        sp(context).edit().putString(key, value).apply()
    }

    fun getInt(context: Context, key: String, default: Int = 0): Int = sp(context).getInt(key, default)

    fun putInt(context: Context, key: String, value: Int) {
        sp(context).edit().putInt(key, value).apply()
    }

    fun getBoolean(context: Context, key: String, default: Boolean = false): Boolean =
        sp(context).getBoolean(key, default)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        sp(context).edit().putBoolean(key, value).apply()
    }

    fun remove(context: Context, key: String) {
        sp(context).edit().remove(key).apply()
    }
}
