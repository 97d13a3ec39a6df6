/*
 * Carries error log text together with its version code and log level as one immutable value.
 */
package com.galdania.scroll.data.api

data class UploadErrorLogsRequest(
    val logContent: String,
    val versionCode: String,
    val logLevel: String
)
