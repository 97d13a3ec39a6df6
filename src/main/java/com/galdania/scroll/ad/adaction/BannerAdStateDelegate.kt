/*
 * Turns the banner ad SDK's callbacks into ad event reports, each sent through one AdReportSession
 * that the delegate builds at construction. Callers invoke onAdRequest themselves before loading,
 * since it is not an SDK override, and it reports an empty info from the session. Each SDK
 * callback first passes its info through session.normalize and returns without logging or
 * reporting when that yields null. Show reports are posted to the main handler 100 ms later, so a
 * click or close reported within that window is sent before the show.
 */
package com.galdania.scroll.ad.adaction

import com.cssky.adadapter.listener.BannerAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.ad.AdBehavior
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad1.Config
import com.galdania.scroll.ad1.support.AdReportSession
import com.galdania.scroll.ad1.support.AdType
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.mainHandler

open class BannerAdStateDelegate(
    adsViewModel: AdsViewModel,
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1
): BannerAdListener {
    /**
     * Config.bannerAdId is read once here, so a config change after construction does not reach
     * this delegate's reports.
     */
    private val session = AdReportSession(adsViewModel,
        triggerPoint, AdType.BANNER, Config.bannerAdId,
        groupId, isPreAd, lookAdNum
    )
    private val TAG = "BannerAdStateDelegate"

    fun onAdRequest() {
        val adEcpmInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        session.report(AdBehavior.AD_REQUEST, adEcpmInfo)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // A null from normalize drops the click entirely: no log line and no report.
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLICK, info)
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $info, transId: $transId")
        // The report runs on the main handler's thread after the delay, not on the thread that
        // delivered the callback.
        mainHandler.postDelayed({
            session.report(AdBehavior.AD_SHOW, info)
        }, 100)
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClose -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLOSE, info)
    }

}
