package com.galdania.scroll.data.model.remote.ad

/**
 * The front-ad / splash block ("advertisement") of system/config. SplashActivity sets
 * [numberOfAds] and [statusType] itself when the backend sent none. [numberOfAds] > 0 switches the
 * front-ad screen on (AppDataManager.isShowFrontAd).
 */
data class AdData(
    var numberOfAds: Int? = null,
    /** "3": the splash finishes and moves on to the front ads or the guide. */
    var statusType: String? = null,
    val openScreenImage: String? = null,
    val imageJson: String? = null,
    val progressImageJson: String? = null,
    val imageAdCountJson: String? = null,
    val titleOfAds: String? = null,
    /** "0" marks the adult prompt variant. */
    val isMinor: String? = null,
    val buttonCooldown: Long? = null,
    val floatingTrafficDownloadUrl: String? = null,
    val floatingTrafficIcon: String? = null,
    val adultPromptText: String? = null
)
