package com.galdania.scroll.data.model.remote.ad

/**
 * Body of AD/syncAdRecord: one ad event ([adBehavior] is an AdBehavior type) in the group
 * [adGroupId], with the price and source details of the ad that the SDK reported.
 */
data class SyncAdRecordRequest(
    val adGroupId: String,
    val triggerPoint: String,
    val adBehavior: String,
    val packageName: String,
    val num: Int,
    val isPreAd: Boolean,
    val platformName: String? = null,
    val adSourceId: String? = null,
    val placementId: String? = null,
    val adType: String? = null,
    val ecpm: String? = null,
    val currency: String? = null,
    val requestId: String? = null
)
