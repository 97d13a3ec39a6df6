// Stand-in for the splash-ad SDK (not available to this build): the settings of the front-ad
// screen, built by SplashAdsActivity from the backend's ad data and read by SplashFragment.
package com.cssky.splash.data

import java.io.Serializable

data class SplashAdData(
    val numberOfAds: Int,
    val imageJson: String?,
    val progressImageJson: String?,
    val imageAdCountJson: String?,
    val titleOfAds: String?,
    val isAdult: Boolean,
    val buttonCooldown: Long,
    val floatingTrafficDownloadUrl: String?,
    val floatingTrafficIcon: String?,
    val adultPromptText: String?
) : Serializable
