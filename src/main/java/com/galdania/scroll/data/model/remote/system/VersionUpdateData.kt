package com.galdania.scroll.data.model.remote.system

/** A newer version from content/version/check; [tksyVersionUpdateSubChannelId] is its record id. */
data class VersionUpdateData(
    val tksyVersionUpdateSubChannelId: Long = 0,
    val versionCode: String? = null,
    val versionNumber: String? = null,
    val updateMsg: String? = null,
    val apkPath: String? = null,
    val isForceUpdate: Boolean = false
)
