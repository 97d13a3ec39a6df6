/*
 * Holds the ad unit identifiers the ad code asks for. Once setAdConfig stores a remote AD, each
 * getter returns that AD's matching field. It falls back to the built-in default set when no AD
 * has been stored or when that field is null.
 */
package com.galdania.scroll.ad

import com.galdania.scroll.data.model.remote.system.AD

object Config {
    /**
     * Null until setAdConfig runs; a later call replaces it, so getters read whichever AD was
     * stored last.
     */
    private var ad: AD? = null

    /**
     * One fallback value per getter below, so a single instance covers every identifier a getter
     * may need.
     */
    private data class PlatformAdDefaults(
        val appId: String,
        val insertAdId: String,
        val rewardPlacementID: String,
        val feedPlacementID: String,
        val splashAdId: String,
        val bannerAdId: String,
        val appKey: String,
        val csjSplashAdId: String
    )

    private val takuDefaults = PlatformAdDefaults(
        appId = "YOUR_TAKU_APP_ID",
        insertAdId = "YOUR_TAKU_INTERSTITIAL_ID",
        rewardPlacementID = "YOUR_TAKU_REWARD_ID",
        feedPlacementID = "YOUR_TAKU_FEED_ID",
        splashAdId = "YOUR_TAKU_SPLASH_ID",
        bannerAdId = "YOUR_TAKU_BANNER_ID",
        appKey = "YOUR_TAKU_APP_KEY",
        csjSplashAdId = ""
    )

    private val gromoreDefaults = PlatformAdDefaults(
        appId = "YOUR_GROMORE_APP_ID",
        insertAdId = "YOUR_GROMORE_INTERSTITIAL_ID",
        rewardPlacementID = "YOUR_GROMORE_REWARD_ID",
        feedPlacementID = "YOUR_GROMORE_FEED_ID",
        splashAdId = "YOUR_GROMORE_SPLASH_ID",
        bannerAdId = "YOUR_GROMORE_BANNER_ID",
        appKey = "",
        csjSplashAdId = "YOUR_CSJ_SPLASH_ID"
    )

    /**
     * Every getter's fallback goes through here, so changing the returned set switches all
     * fallbacks at once.
     */
    private fun getCurrentDefaults(): PlatformAdDefaults = takuDefaults

    fun setAdConfig(ad: AD) {
        this.ad = ad
    }

    fun getAppId(): String {
        // The fallback applies per field: an AD whose appId is null but whose other IDs are set
        // yields the default appId alongside remote values for the rest.
        return ad?.appId ?: getCurrentDefaults().appId
    }

    fun getInsertAdId(): String {
        return ad?.interstitialId ?: getCurrentDefaults().insertAdId
    }

    fun getRewardPlacementID(): String {
        return ad?.rewardId ?: getCurrentDefaults().rewardPlacementID
    }

    fun getFeedPlacementID(): String {
        return ad?.feedId ?: getCurrentDefaults().feedPlacementID
    }

    fun getSplashAdId(): String {
        return ad?.splashId ?: getCurrentDefaults().splashAdId
    }

    fun getBannerAdId(): String {
        return ad?.bannerId ?: getCurrentDefaults().bannerAdId
    }

    fun getAppKey(): String {
        // The remote value for the app key comes from the AD's takuKey field.
        return ad?.takuKey ?: getCurrentDefaults().appKey
    }

    fun getCsjSplashAdId(): String {
        // Unlike the other getters, this ignores any stored AD and always returns the default
        // value.
        return getCurrentDefaults().csjSplashAdId
    }
}
