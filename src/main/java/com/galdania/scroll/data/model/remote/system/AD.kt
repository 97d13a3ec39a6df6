package com.galdania.scroll.data.model.remote.system

/**
 * The ad SDK settings from system/config. A null id falls back to the defaults in ad.Config;
 * [id] is the numeric ad id as a string ("0" when none), [adBool] switches interstitials on.
 */
data class AD(
    val id: String? = null,
    val adBool: Boolean? = null,
    val appId: String? = null,
    val takuKey: String? = null,
    val interstitialId: String? = null,
    val rewardId: String? = null,
    val feedId: String? = null,
    val splashId: String? = null,
    val bannerId: String? = null
)
