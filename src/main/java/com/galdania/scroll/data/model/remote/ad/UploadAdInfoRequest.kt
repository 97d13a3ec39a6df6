package com.galdania.scroll.data.model.remote.ad

/**
 * Body of AD/uploadAdInfo: the ad that the user watched, with the advertiser and channel it was
 * attributed to.
 */
data class UploadAdInfoRequest(
    val userId: String,
    val advertiserId: String,
    val channelId: String,
    val platformName: String? = null,
    val adSourceId: String? = null,
    val placementId: String? = null,
    val adType: String? = null,
    val ecpm: String? = null,
    val currency: String? = null,
    val requestId: String? = null
)
