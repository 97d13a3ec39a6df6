package com.galdania.scroll.common.utils

import android.util.Log

/**
 * Logcat wrapper; a call without a tag logs under the app's default tag.
 */
object LogUtil {
    private const val DEFAULT_TAG = "Scroll"

    fun d(msg: String) = d(DEFAULT_TAG, msg)
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(msg: String) = e(DEFAULT_TAG, msg)
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
