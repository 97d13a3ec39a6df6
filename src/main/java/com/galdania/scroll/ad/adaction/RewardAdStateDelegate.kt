/*
 * Tracks one rewarded-ad request through the SDK listener callbacks and sends each event as a
 * report on one shared AdReportSession. onAdRequest must run first: it cancels the interstitial
 * timer, fixes the settle host, shows the loading dialog and clears isRewardArrived. onReward only
 * sets that flag. onAdClose reads the flag inside RewardSettleGate and reports either a close with
 * rewardCallback or a skip with a toast. Load error and close restart the interstitial timer when
 * App.canStartIntersTimer allows it.
 */
package com.galdania.scroll.ad.adaction

import android.app.Activity
import android.app.Dialog
import android.os.Bundle

import com.cssky.adadapter.listener.RewardAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.ad.AdBehavior
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad1.App
import com.galdania.scroll.ad1.Config
import com.galdania.scroll.ad1.IntersTimer
import com.galdania.scroll.ad1.support.AdReportSession
import com.galdania.scroll.ad1.support.AdType
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.ad1.support.RewardSettleGate
import com.galdania.scroll.common.utils.mainHandler
import com.galdania.scroll.common.ToastUtil

/**
 * The constructor values are used once to build the session; loadingDialog, hostActivity and
 * rewardCallback are kept for use in the callbacks.
 */
open class RewardAdStateDelegate(
    adsViewModel: AdsViewModel,
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1,
    // 加载弹窗由调用侧传入
    private val loadingDialog: Dialog?,
    // 结算宿主 Activity：传入后优先以它判定生命周期；
    // 不传则回落到 App.currentActivity。
    private val hostActivity: Activity? = null,
    // 激励到账回调；不传则为空操作
    private val rewardCallback: (isRewardArrived: Boolean) -> Unit = {},
) : RewardAdListener {

    private val TAG = "RewardAdStateDelegate"
    // Built once per delegate with the rewarded type and Config.rewardPlacementID, so every report
    // from this instance carries the same groupId, triggerPoint, isPreAd and lookAdNum.
    private val session = AdReportSession(adsViewModel,
        triggerPoint = triggerPoint,
        adType = AdType.REWARDED,
        placementId = Config.rewardPlacementID,
        adGroupId = groupId,
        isPreAd = isPreAd,
        lookAdNum = lookAdNum,
    )

    /** 标记激励是否已到账；由 onReward 置位，onAdClose 据此选择关闭上报/跳过上报 */
    var isRewardArrived = false
        // Only onAdRequest, which clears it, and onReward, which sets it, write this flag; outside
        // code can only read it.
        private set
    /** 结算宿主 Activity：于当次激励广告请求时锚定，供 onAdClose 的生命周期闸门使用 */
    private var settleHost: Activity? = null

    /** 广告请求 */
    fun onAdRequest() {
        // Cancelled for the whole load and play; it is started again only in onAdLoadError or
        // onAdClose.
        IntersTimer.cancel()
        
        // The host is fixed at request time, so onAdClose settles against this activity even if
        // App.currentActivity changes while the ad plays.
        settleHost = hostActivity ?: App.currentActivity
        // 直接展示传入的加载弹窗
        loadingDialog?.show()

        // 每次发起请求前归位到达状态，避免上一轮残留 true 误上报
        isRewardArrived = false
        // No eCPM data exists before loading, so the request report uses the session's empty info.
        val emptyInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $emptyInfo")
        session.report(AdBehavior.AD_REQUEST, emptyInfo)
    }

    /** 广告加载失败 */
    override fun onAdLoadError(errorCode: Int, errorMsg: String) {
        LogUtil.e(TAG, "【激励视频】加载失败 errorCode=$errorCode, errorMsg=$errorMsg → 已关闭加载弹窗并提示「广告获取失败，请稍后重试！」，本次观看进度不推进")
        // The failure report carries no ad info, and isRewardArrived stays false for this round.
        session.report(AdBehavior.AD_LOAD_FAIL)
        loadingDialog?.dismiss()
        ToastUtil.showMessage("广告获取失败，请稍后重试！")

        // 加载失败时重启间插计时器
        if (App.canStartIntersTimer) {
            IntersTimer.start()
        }
    }

    /** 广告展示 */
    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // A null result from normalize ends the callback here, so the dialog stays open and no
        // show report is sent.
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $info, transId: $transId")
        loadingDialog?.dismiss()
        // 延迟 100ms 再上报曝光
        mainHandler.postDelayed({
            session.report(AdBehavior.AD_SHOW, info)
        }, 100)
    }

    /** 广告点击 */
    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $info ")
        session.report(AdBehavior.AD_CLICK, info)
    }

    /** 跳过视频播放 */
    override fun onSkippedVideo(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // Skipping sends no report; the skip is reported in onAdClose when no valid reward
        // arrived.
        LogUtil.d(TAG, "onSkippedVideo -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        loadingDialog?.dismiss()
    }

    /** 达到激励条件 */
    override fun onReward(adEcpmInfo: AdEcpmInfo?, transId: String?, isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
        LogUtil.d(TAG, "onReward -> adEcpmInfo: $adEcpmInfo, transId: $transId, isRewardValid: $isRewardValid, rewardType: $rewardType, extraInfo: $extraInfo")
        // 激励有效则认定到账；onAdClose 时据此上报（这里不提前上报）
        if (isRewardValid) {
            isRewardArrived = true
        }
    }

    /** 视频播放失败 */
    override fun onVideoError(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        LogUtil.d(TAG, "onVideoError -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        // 视频播放错误时隐藏加载弹窗
        loadingDialog?.dismiss()
    }

    /** 视频播放完成 */
    override fun onVideoComplete(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        LogUtil.d(TAG, "onVideoComplete -> adEcpmInfo: $adEcpmInfo, transId: $transId")
    }

    /** 广告关闭 */
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // 激励广告关闭时重启间插计时器
        if (App.canStartIntersTimer) {
            // The restart runs before normalize, so it still happens when the close info is null
            // and the rest of the method is skipped.
            IntersTimer.start()
        }
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClose ->isRewardArrived: $isRewardArrived, adEcpmInfo: $info, transId: $transId, ")
        loadingDialog?.dismiss()

        // 生命周期闸门：等宿主 Activity 生命周期就绪后再做结算上报与提示
        RewardSettleGate.awaitSettle(settleHost) {
            if (isRewardArrived) {
                // 到账关闭：上报关闭并回调到账结果
                session.report(AdBehavior.AD_CLOSE, info, rewardCallback)
            } else {
                // 未到账关闭：记一次跳过并提示
                session.report(AdBehavior.AD_SKIP, info)
                // The toast is shown only on this path, after the skip report.
                ToastUtil.showMessage("广告未完整观看")
            }
        }
    }

}
