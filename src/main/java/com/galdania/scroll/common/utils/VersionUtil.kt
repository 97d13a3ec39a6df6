/*
 * Reads the installed app's version code and name; the package info is fetched again from the
 * package manager on every call.
 */
package com.galdania.scroll.common.utils

import androidx.core.content.pm.PackageInfoCompat
import com.galdania.scroll.App

object VersionUtil {
    private val packageInfo get() = App.instance.packageManager.getPackageInfo(App.instance.packageName, 0)

    fun getVersionCode(): Long = PackageInfoCompat.getLongVersionCode(packageInfo)

    fun getVersionName(): String? = packageInfo.versionName
}
