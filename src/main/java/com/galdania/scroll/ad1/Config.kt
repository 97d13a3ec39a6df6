package com.galdania.scroll.ad1

import com.galdania.scroll.data.model.remote.system.AD

/** AD SDK 配置入口，全部转发给 com.galdania.scroll.ad.Config。 */
object Config {



    /** 应用在广告平台上的 appId。 */
    val appId: String get() = com.galdania.scroll.ad.Config.getAppId()


    /** 插屏广告位 id。 */
    val insertAdId: String get() = com.galdania.scroll.ad.Config.getInsertAdId()
    /** 激励广告位 id。 */
    val rewardPlacementID: String get() = com.galdania.scroll.ad.Config.getRewardPlacementID()
    /** 信息流广告位 id。 */
    val feedPlacementID: String get() = com.galdania.scroll.ad.Config.getFeedPlacementID()
    /** 闪屏广告位 id。 */
    val splashAdId: String get() = com.galdania.scroll.ad.Config.getSplashAdId()
    /** Banner 广告位 id。 */
    val bannerAdId: String get() = com.galdania.scroll.ad.Config.getBannerAdId()

    /** 应用 appKey。 */
    val appKey: String get() = com.galdania.scroll.ad.Config.getAppKey()

    /** CSJ 开屏广告位 id。 */
    val csjSplashAdId: String get() = com.galdania.scroll.ad.Config.getCsjSplashAdId()

    /**
     * The getters above read through on every access, so ids reflect the latest setAdConfig with
     * no caching in this object.
     */
    fun setAdConfig(ad: AD) {
        com.galdania.scroll.ad.Config.setAdConfig(ad)
    }

}
