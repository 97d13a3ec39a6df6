/*
 * Bundles the version code, version number and platform strings with an integer ad id, all of them
 * required.
 */
package com.galdania.scroll.data.api

data class VersionUpdateRequest(
    val versionCode: String,
    val versionNumber: String,
    val platform: String,
    val adId: Int
)
