// Stand-in for the ad SDK (not available to this build): the app id, key and placement ids
// handed to AdManager.init. The stand-in copies the placement ids into the AdEcpmInfo it reports.
package com.cssky.adadapter.config

data class PlacementID(
    val appId: String,
    val appKey: String,
    val adId: String,
    val interstitalAdPlacementId: String,
    val nativeAdPlacementId: String,
    val bannerAdPlacementId: String,
    val splashAdPlacementId: String,
    val csjSplashAdPlacementId: String
)
