/*
 * Shows ads through AdShowManager by wrapping each request in an anonymous delegate that turns SDK
 * events into the caller's lambdas. Each delegate gets App.adsViewModel and the trigger key, and
 * each show call except the splash one passes App.isVIP. For a rewarded ad, the outcome comes from
 * two places: rewardCallback once the backend has answered the record, and onAdClose when no valid
 * reward came. The closing path waits through RewardSettleGate until the host screen is live
 * again.
 */
package com.galdania.scroll.ad

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.App
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.ad.adaction.NativeAdStateDelegate
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.ad.adaction.SplashAdStateDelegate
import com.galdania.scroll.ad1.support.RewardSettleGate

/**
 * The ads of the game-assist screens: each call builds the delegate for its trigger, shows it
 * through [AdShowManager] and hands the outcome back as plain callbacks.
 */
object AdHelper {

    /**
     * Only rewarded and interstitial ads are fetched ahead of time; native and splash ads load
     * when shown.
     */
    fun preloadAds(activity: Activity) {
        AdShowManager.preRewardAd(activity)
        AdShowManager.preIntersAd(activity)
    }

    /**
     * [onRewardEarned] once the reward is recorded by the backend, [onAdDismiss] when the ad was
     * closed before its reward, [onShowFail] when it failed to load or the record failed.
     */
    fun showRewardAd(
        activity: Activity,
        triggerKey: String,
        onRewardEarned: () -> Unit,
        onAdDismiss: () -> Unit,
        onShowFail: () -> Unit,
    ) {
        // The backend's record result picks the lambda: true runs onRewardEarned, and false runs
        // onShowFail.
        val delegate = object : RewardAdStateDelegate(
            App.adsViewModel, triggerKey, loadingDialog = null, hostActivity = activity,
            rewardCallback = { recorded -> if (recorded) onRewardEarned() else onShowFail() }
        ) {
            // This flag belongs to this one delegate. Only a reward with isRewardValid set turns
            // it on, and onAdClose reads it to decide whether the ad was dismissed.
            private var rewarded = false

            override fun onReward(adEcpmInfo: AdEcpmInfo?, transId: String?, isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                // An invalid reward leaves the flag false, so closing the ad afterwards counts as
                // a dismissal.
                if (isRewardValid) rewarded = true
            }

            override fun onAdLoadError(errorCode: Int, errorMsg: String) {
                super.onAdLoadError(errorCode, errorMsg)
                // onShowFail runs after the base delegate has handled the load error.
                onShowFail()
            }

            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                // After a valid reward, nothing runs here, since the result comes through
                // rewardCallback. Without a valid reward, onAdDismiss runs now if the host is
                // already resumed, destroyed or has no lifecycle; otherwise it runs at the next
                // onResume or onDestroy.
                if (!rewarded) RewardSettleGate.awaitSettle(activity) { onAdDismiss() }
            }
        }
        AdShowManager.showRewardAd(activity, delegate, App.isVIP)
    }

    fun showInterstitialAd(activity: Activity, triggerKey: String, onClose: () -> Unit) {
        // Only onAdClose is overridden, so onClose runs only when the interstitial closes.
        AdShowManager.showIntersAd(activity, object : IntersAdStateDelegate(App.adsViewModel, triggerKey) {
            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                onClose()
            }
        }, App.isVIP)
    }

    fun showFeedAd(activity: Activity, container: ViewGroup, triggerKey: String, onClose: (() -> Unit)? = null) {
        AdShowManager.showNativeAd(activity, container, object : NativeAdStateDelegate(App.adsViewModel, triggerKey) {
            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                // Removing the views leaves the container empty for whatever the caller places
                // there next.
                container.removeAllViews()
                onClose?.invoke()
            }
        }, App.isVIP)
    }

    /** [onClose] runs once, when the splash ad closes or fails. */
    fun showSplashAd(activity: Activity, container: ViewGroup, triggerKey: String, onClose: () -> Unit) {
        AdShowManager.showSplashAd(activity, container, object : SplashAdStateDelegate(App.adsViewModel, triggerKey) {
            // A load failure, a show failure and a close can each arrive; this guard makes onClose
            // run for the first of them only.
            private var closed = false

            private fun close() {
                if (!closed) { closed = true; onClose() }
            }

            override fun onLoadFail(errMsg: String) { super.onLoadFail(errMsg); close() }

            override fun onShowFail(errMsg: String) { super.onShowFail(errMsg); close() }

            override fun onAdClose(closeType: Int, adEcpmInfo: AdEcpmInfo?) { super.onAdClose(closeType, adEcpmInfo); close() }
        })
    }

    /** Empties a container an ad was shown in. */
    fun releaseAdContainer(container: ViewGroup?) {
        // A null container does nothing.
        container?.removeAllViews()
    }
}
