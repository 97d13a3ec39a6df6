/*
 * Provides AppCompatActivity extensions that show rewarded ads and then close the whole app. The
 * single-ad version runs the callback and exits once a closed ad reports its reward. The multi-ad
 * version builds a MultiAdUnlockDialog, and the dialog's TipListener starts each reward ad and
 * reports every rewarded close back through onRewardWatched. The same listener shows an
 * interstitial when the dialog is closed and fills the dialog's native ad slot. When the dialog
 * reports that all ads were watched, onAllWatched runs, or the app exits if no callback was given.
 * Each delegate uses the activity's loading dialog only when the activity is a BaseActivity, and
 * otherwise gets null.
 */
package com.galdania.scroll.ui.common

import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.App
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.ad.adaction.NativeAdStateDelegate
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.ui.dialog.MultiAdUnlockDialog
import kotlin.system.exitProcess

/**
 * 播放激励广告；观看成功后退出App
 *
 * @param trigger 广告场景
 * @param onRewarded 用户观看完整广告后的回调
 */
fun AppCompatActivity.playRewardAndExitApp(
    trigger: AdTrigger,
    onRewarded: (() -> Unit)? =null
) {
    // A new group id is created on every call and passed to the delegate.
    val adGroupId = AdIdGenerator.generateIdForAdGroupId()
    AdShowManager.showRewardAd(
        activity = this,
        delegate = object : RewardAdStateDelegate(
            adsViewModel = App.adsViewModel,
            triggerPoint = trigger.value,
            groupId = adGroupId,
            loadingDialog = (this as? BaseActivity<*, *>)?.loadingDialog
        ) {
            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                // The check runs after the base close handling. Closing the ad before the reward
                // arrives does nothing, and the app stays open.
                if (isRewardArrived) {
                    // The callback runs before finishAffinity and exitProcess, so any work it
                    // posts to run later will not happen once the process ends.
                    onRewarded?.invoke()//回调
                    this@playRewardAndExitApp.finishAffinity()
                    exitProcess(0)
                }
            }
        },
        isVip = App.isVIP
    )
}

/**
 * 播放多次激励广告；观看成功后退出App
 *
 * @param trigger 广告场景
 */
fun AppCompatActivity.playMultiRewardAndExitApp(
    trigger: AdTrigger,
    totalCount: Int = 2,
    dialogTitle: String,
    dialogSubtitle: String,
    onAllWatched: (() -> Unit)? = null
) {

    // This holder lets the reward delegate, which is created inside the dialog's own listener,
    // reach the dialog. The dialog is assigned before show is called, so it is set by the time
    // watchAd can fire.
    val ref = object {
        lateinit var dialog: MultiAdUnlockDialog
    }

    ref.dialog = MultiAdUnlockDialog(
        activity = this,
        title = dialogTitle,
        subtitle = dialogSubtitle,
        totalCount = totalCount
    ).apply {

        setOnAllWatched {
            // A non-null callback returns Unit, which skips run, so the app exits here only when
            // onAllWatched is null.
            onAllWatched?.invoke() ?: run {
                finishAffinity()
                exitProcess(0)
            }
        }

        setTipListener(object : MultiAdUnlockDialog.TipListener {
            override fun watchAd() {
                // Every ad in the sequence gets its own group id.
                val adGroupId = AdIdGenerator.generateIdForAdGroupId()
                AdShowManager.showRewardAd(
                    activity = this@playMultiRewardAndExitApp,
                    delegate = object : RewardAdStateDelegate(
                        adsViewModel = App.adsViewModel,
                        triggerPoint = trigger.value,
                        groupId = adGroupId,
                        loadingDialog = (this@playMultiRewardAndExitApp as? BaseActivity<*, *>)?.loadingDialog
                    ) {
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                            super.onAdClose(adEcpmInfo, transId)
                            if (isRewardArrived) {
                                // Only closes that carry a reward report a watch to the dialog.
                                // Ads closed without a reward leave the dialog's count unchanged.
                                ref.dialog.onRewardWatched()
                            }
                        }
                    },
                    isVip = App.isVIP
                )
            }

            override fun close() {
                // This interstitial always uses the fixed CP_DIALOG_CLOSE_SHOW_INTERS trigger, not
                // the caller's trigger.
                AdShowManager.showIntersAd(
                    activity = this@playMultiRewardAndExitApp,
                    delegate = object : IntersAdStateDelegate(
                        adsViewModel = App.adsViewModel,
                        triggerPoint = AdTrigger.CP_DIALOG_CLOSE_SHOW_INTERS.value,
                        loadingDialog = (this@playMultiRewardAndExitApp as? BaseActivity<*, *>)?.loadingDialog,
                    ) {
                    },
                    isVip = App.isVIP
                )
            }

            override fun showNativeAdView(nativeAdView: FrameLayout?) {
                AdShowManager.showNativeAd(
                    activity = this@playMultiRewardAndExitApp,
                    container = nativeAdView!!,
                    delegate = object : NativeAdStateDelegate(
                        adsViewModel = App.adsViewModel,
                        triggerPoint = AdTrigger.CP_TIP_DIALOG_BOTTOM.value
                    ) {
                    },
                    isVip = App.isVIP
                )

            }
        })
    }

    ref.dialog.show()
}
