/*
 * Wraps one rewarded-video request for a given trigger and reports through onResult whether the
 * caller may unlock content. The caller sets onResult and then calls showAd. Users for whom
 * App.isNoRisk() is false skip the ad and get true at once. Otherwise a RewardAdStateDelegate
 * subclass records a valid reward in onReward and turns it into the result when onAdClose fires.
 * The adGroupId is generated once per helper, so repeated showAd calls on one instance reuse it.
 */
package com.galdania.scroll.ad

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.App
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.common.utils.mainHandler
import com.galdania.scroll.viewmodel.ads.AdsViewModel

/**
 * 美化助手激励广告助手类
 */
class BeautyRewardHelper(
    private val activity: Activity,
    private val loadingDialog: Dialog?,
    private val trigger: AdTrigger
) {
    /** 激励广告结果回调，true=观看完整或风险用户直接放行，false=未看完整 */
    var onResult: ((Boolean) -> Unit)? = null

    private val TAG = "BeautyRewardHelper"
    /**
     * Resolved from App on first use, which happens only when showAd builds the delegate; the
     * pass-through path never touches it.
     */
    private val adsViewModel: AdsViewModel by lazy { App.adsViewModel }

    /** 本次广告调用使用的 adGroupId */
    private val adGroupId: String = AdIdGenerator.generateIdForAdGroupId()

    /**
     * 展示激励视频
     * @param lookAdNum 触发广告的按钮/位置编号，默认 -1
     * @param isPreAd 是否为前置广告
     */
    fun showAd(lookAdNum: Int = -1, isPreAd: Boolean = false) {
        // onResult is read at call time, so it must be assigned before showAd; if it is still
        // null, the pass-through result is dropped.
        if (!App.isNoRisk()) {
            LogUtil.d(TAG, "showAd -> risk user, pass through")
            onResult?.invoke(true)
            return
        }

        AdShowManager.showRewardAd(
            activity = activity,
            delegate = object : RewardAdStateDelegate(
                adsViewModel = adsViewModel,
                triggerPoint = trigger.value,
                groupId = adGroupId,
                isPreAd = isPreAd,
                lookAdNum = lookAdNum,
                loadingDialog = loadingDialog
            ) {
                // Starts false for each new delegate, so every showAd call begins unrewarded; only
                // onReward sets it.
                var isComplete: Boolean = false
                override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                    super.onAdClose(adEcpmInfo, transId)
                    // The result is decided at close, so a valid reward must arrive before close
                    // for true to be reported; a close without one gives false.
                    if (isComplete) {
                        onResult?.invoke(true)
                    } else {
                        // The toast is posted 1500 ms later on the main handler, while
                        // onResult(false) runs right away, so the caller reacts first and the
                        // message appears afterwards.
                        mainHandler.postDelayed({
                            ToastUtil.showMessage("未观看完整广告，暂时无法解锁内容")
                        }, 1500L)
                        onResult?.invoke(false)
                    }
                }

                override fun onReward(
                    adEcpmInfo: AdEcpmInfo?,
                    transId: String?,
                    isRewardValid: Boolean,
                    rewardType: Int,
                    extraInfo: Bundle?
                ) {
                    super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                    // An invalid reward leaves isComplete unchanged rather than resetting it, so
                    // one earlier valid reward still yields true at close.
                    if (isRewardValid) {
                        isComplete = true
                    }
                }
            },
            isVip = App.isVIP
        )
    }
}
