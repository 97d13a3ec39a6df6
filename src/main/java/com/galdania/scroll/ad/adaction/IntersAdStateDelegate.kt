/*
 * Turns interstitial SDK callbacks into ad event reports, following the same session pattern as
 * the banner delegate, and ties the ad's lifecycle to IntersTimer. A shown ad cancels the
 * countdown and dismisses the optional loading dialog. A closed ad restarts the countdown only
 * when startTimer is true, which IntersTimer sets for the ads it shows itself, so those ads repeat
 * about once a minute. A skipped video is reported as AD_SKIP, while video completion reports
 * nothing.
 */
package com.galdania.scroll.ad.adaction

import android.app.Dialog
import com.cssky.adadapter.listener.InterstitialAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.ad.AdBehavior
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad1.Config
import com.galdania.scroll.ad1.IntersTimer
import com.galdania.scroll.ad1.support.AdReportSession
import com.galdania.scroll.ad1.support.AdType
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.mainHandler

open class IntersAdStateDelegate(
    adsViewModel: AdsViewModel,
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1,
    private val loadingDialog: Dialog? = null,
    private val startTimer: Boolean = false
) : InterstitialAdListener {
    private val session = AdReportSession(adsViewModel,
        triggerPoint, AdType.INTERSTITIAL, Config.insertAdId,
        groupId, isPreAd, lookAdNum
    )
    private val TAG = "IntersAdStateDelegate"

    fun onAdRequest() {
        val adEcpmInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        session.report(AdBehavior.AD_REQUEST, adEcpmInfo)
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        // cancel also clears pendingShow, so a show that was waiting for a target page is dropped
        // once this ad is on screen.
        IntersTimer.cancel()
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $info, transId: $transId")
        loadingDialog?.dismiss()
        // The show report is delayed 100 ms, while the dismiss and timer cancel above happen at
        // once.
        mainHandler.postDelayed({
            session.report(AdBehavior.AD_SHOW, info)
        }, 100)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLICK, info)
    }

    override fun onSkippedVideo(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onSkippedVideo -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_SKIP, info)
    }

    /**
     * Completion is not reported, so a finished video yields only show and close events, plus
     * click when clicked.
     */
    override fun onVideoComplete(adEcpmInfo: AdEcpmInfo?, transId: String?) {
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClose -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLOSE, info)
        // The report for the close is sent before the timer restarts.
        if (startTimer) {
            // This succeeds because the timer was nulled when it finished and when onAdShow
            // cancelled it.
            IntersTimer.start()
        }
    }
}
