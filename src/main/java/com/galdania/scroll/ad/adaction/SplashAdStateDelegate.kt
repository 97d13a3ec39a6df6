/*
 * Turns splash-ad SDK callbacks into session reports and adds a timeout for requests that get no
 * outcome. onAdRequest reports the request and starts a 6500 ms watchdog. Load success, show
 * success, click, load failure, show failure and close each cancel the watchdog. If it fires
 * first, it goes through onLoadFail("timeout"). terminalArrived lets only the first of load
 * failure, show failure or close be reported.
 */
package com.galdania.scroll.ad.adaction

import com.cssky.adadapter.listener.SplashAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.ad.AdBehavior
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad1.Config
import com.galdania.scroll.ad1.support.AdLoadWatchdog
import com.galdania.scroll.ad1.support.AdReportSession
import com.galdania.scroll.ad1.support.AdType
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.mainHandler

open class SplashAdStateDelegate(
    adsViewModel: AdsViewModel,
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1,
) : SplashAdListener {

    private val TAG = "SplashAdStateDelegate"
    private val session = AdReportSession(adsViewModel,
        triggerPoint = triggerPoint,
        adType = AdType.SPLASH,
        placementId = Config.splashAdId,
        adGroupId = groupId,
        isPreAd = isPreAd,
        lookAdNum = lookAdNum,
    )

    companion object {
        /** 冷启闪屏加载兜底超时（ms），兜底后用 terminalArrived 闸门防后续晚到回调重复上报。 */
        private const val LOAD_TIMEOUT_MS = 6500L
    }

    // 到达终态闸门：加载失败 / 展示失败 / 广告关闭（含兜底超时）任一触发后置位，
    // 后续失败与关闭回调一律丢弃，避免重复上报。
    private var terminalArrived = false
    // 冷启闪屏兜底超时：超时未收到回调时按加载失败上报。
    private val watchdog = AdLoadWatchdog(LOAD_TIMEOUT_MS) { onWatchdogTimeout() }

    /**
     * This must be called to start the watchdog; without it a silent SDK never produces a timeout
     * report.
     */
    fun onAdRequest() {
        // 上报广告请求，并启动兜底计时器。
        val emptyInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $emptyInfo")
        session.report(AdBehavior.AD_REQUEST, emptyInfo)
        watchdog.start()
    }

    /** 兜底超时：终态未到达时才按加载失败上报。 */
    private fun onWatchdogTimeout() {
        // This covers a timeout that is already running when a terminal callback has set the flag.
        if (terminalArrived) return
        LogUtil.w(TAG, "onWatchdogTimeout -> 超时未收到任何 SDK 回调，按加载失败上报")
        onLoadFail("timeout")
    }

    /**
     * Load success does not set terminalArrived, so a later failure or close is still reported.
     */
    override fun onLoadSuccess(adEcpmInfo: AdEcpmInfo?) {
        // 加载成功：取消兜底计时器。
        watchdog.cancel()
    }

    override fun onLoadFail(errMsg: String) {
        watchdog.cancel()
        // Example: the watchdog fires at 6500 ms, so onLoadFail("timeout") sets the flag and
        // reports AD_LOAD_FAIL. A late SDK onLoadFail or onShowFail then returns here without a
        // second report.
        if (terminalArrived) return
        terminalArrived = true
        LogUtil.w(TAG, "onLoadFail -> errMsg: $errMsg")
        session.report(AdBehavior.AD_LOAD_FAIL)
    }

    override fun onShowSuccess(adEcpmInfo: AdEcpmInfo?) {
        // 展示成功后不置 terminalArrived，后续点击/关闭仍应上报。
        watchdog.cancel()
        // If the info normalizes to null, no show report is sent, but the watchdog is already
        // cancelled.
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "showSuccess -> adEcpmInfo: $info")
        // 延迟 100ms 再上报曝光
        mainHandler.postDelayed({ session.report(AdBehavior.AD_SHOW, info) }, 100)
    }

    override fun onShowFail(errMsg: String) {
        watchdog.cancel()
        // This shares the gate with load failure, so either failure is reported at most once.
        if (terminalArrived) return
        terminalArrived = true
        LogUtil.w(TAG, "onShowFail -> errMsg: $errMsg")
        // 展示失败按加载失败上报
        session.report(AdBehavior.AD_LOAD_FAIL)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?) {
        // 点击不置位 terminalArrived：后续的关闭（AD_CLOSE）仍应上报。
        watchdog.cancel()
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "clickAd -> adEcpmInfo: $info")
        session.report(AdBehavior.AD_CLICK, info)
    }

    override fun onAdClose(closeType: Int, adEcpmInfo: AdEcpmInfo?) {
        watchdog.cancel()
        if (terminalArrived) return
        // The flag is set only after normalize succeeds, so a close with null info leaves the gate
        // open for a later close.
        val info = session.normalize(adEcpmInfo) ?: return
        terminalArrived = true
        LogUtil.d(TAG, "adClose -> adEcpmInfo: $info")
        session.report(AdBehavior.AD_CLOSE, info)
    }

}
