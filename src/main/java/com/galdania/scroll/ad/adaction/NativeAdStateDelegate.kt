/*
 * Reports a feed ad's lifecycle through one AdReportSession per instance and adds a load timeout.
 * onAdRequest reports the request and posts a 15 s runnable on mainHandler; onAdShow sets
 * adShowArrived and removes that runnable, and without a show the runnable reports AD_LOAD_FAIL.
 * Click, show and close are reported only when normalize accepts their info. onAdRequest resets
 * adShowArrived, so a show that comes before the request does not stop the later failure report.
 */
package com.galdania.scroll.ad.adaction

import com.cssky.adadapter.listener.FeedAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.ad.AdBehavior
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad1.Config
import com.galdania.scroll.ad1.support.AdReportSession
import com.galdania.scroll.ad1.support.AdType
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.mainHandler

open class NativeAdStateDelegate(
    adsViewModel: AdsViewModel,
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1
) : FeedAdListener {
    /**
     * Every report from this instance carries AdType.FEED and Config.feedPlacementID.
     */
    private val session = AdReportSession(adsViewModel,
        triggerPoint, AdType.FEED, Config.feedPlacementID,
        groupId, isPreAd, lookAdNum
    )
    private val TAG = "NativeAdStateDelegate"
    /**
     * 15 s, measured from onAdRequest until onAdShow.
     */
    private val LOAD_TIMEOUT_MS = 15000L
    /**
     * Read only by the timeout runnable; true once any show has arrived after the latest request.
     */
    private var adShowArrived = false
    private var loadTimeoutRunnable: Runnable? = null

    fun onAdRequest() {
        val adEcpmInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        session.report(AdBehavior.AD_REQUEST, adEcpmInfo)
        // 重置 + 启动加载超时检测
        adShowArrived = false
        // A repeated request on the same instance drops the earlier timeout, so only the latest
        // request can report a load failure.
        loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        loadTimeoutRunnable = Runnable {
            if (!adShowArrived) {
                LogUtil.w(TAG, "onLoadFail -> 加载超时（${LOAD_TIMEOUT_MS}ms 未收到 onAdShow）")
                // Reports at most once per request, with no ad info.
                session.report(AdBehavior.AD_LOAD_FAIL)
            }
        }
        // Example: a request at t=0 with no show makes the runnable report at t=15000 ms, while a
        // show at t=3000 removes it first.
        mainHandler.postDelayed(loadTimeoutRunnable!!, LOAD_TIMEOUT_MS)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLICK, info)
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // Set, and the timeout removed, before normalize, so even a rejected show stops the
        // load-failure report.
        adShowArrived = true
        loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $info, transId: $transId")
        mainHandler.postDelayed({
            session.report(AdBehavior.AD_SHOW, info)
        }, 100)
    }

    /**
     * Close leaves the timeout untouched; only onAdShow or a new request clears it.
     */
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onClose -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLOSE, info)
    }


}
