/*
 * Starts each ad format through AdManager, logging any exception thrown by those calls instead of
 * letting it propagate. Each show method returns early for a null or finishing activity or when
 * App.isNoRisk() is false, and banner, native and interstitial also skip VIP users. The delegate
 * gets onAdRequest before the AdManager call, and only reward and splash report a caught exception
 * back to it as a load failure. Reward requests share one timestamp across calls, so a repeat
 * within three seconds is dropped with a toast.
 */
package com.galdania.scroll.ad

import android.app.Activity
import android.view.ViewGroup
import com.cssky.adadapter.AdManager
import com.galdania.scroll.App
import com.galdania.scroll.ad.adaction.BannerAdStateDelegate
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.ad.adaction.NativeAdStateDelegate
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.ad.adaction.SplashAdStateDelegate
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.config.AppDataManager

object AdShowManager {

    private const val TAG = "AdShowManager"

    private const val REWARD_AD_DEBOUNCE_INTERVAL = 3000L // 3秒防抖间隔

    /**
     * Time of the last reward request that passed the debounce; the initial 0 lets the first
     * request through.
     */
    private var lastRewardAdRequestTime: Long = 0

    /**
     * Preloads a reward ad, with none of the activity, risk or debounce checks that showRewardAd
     * applies.
     */
    fun preRewardAd(activity: Activity){
        LogUtil.d(TAG, "preRewardAd -> ")
        try {
            AdManager.loadRewardAd(activity)
        } catch (e: Exception) {
            LogUtil.e(TAG, "preRewardAd -> error: ${e.message}")
        }
    }

    fun preIntersAd(activity: Activity){
        LogUtil.d(TAG, "preIntersAd -> ")
        try {
            AdManager.loadInterstitialAd(activity)
        } catch (e: Exception) {
            LogUtil.e(TAG, "preIntersAd -> error: ${e.message}")
        }
    }

    fun showBannerAd(activity: Activity?, container: ViewGroup, delegate: BannerAdStateDelegate, isVip: Boolean){
        if (!checkActivityValid(activity)) return

        if (!App.isNoRisk()) return
        if (!isVip){
            delegate.onAdRequest()
            try {
                // activity!! cannot throw here because checkActivityValid already returned true
                // for this activity.
                AdManager.showBannerAd(activity!!, container, delegate)
            } catch (e: Exception) {
                LogUtil.e(TAG, "showBannerAd -> error: ${e.message}")
            }
        }
    }

    fun showRewardAd(activity: Activity?, delegate: RewardAdStateDelegate, isVip: Boolean){
        if (!checkActivityValid(activity)) return
        if (!App.isNoRisk()) return

        // 防抖检查：3秒内重复请求拦截
        val now = System.currentTimeMillis()
        // Example: a request at 10,000 ms after one at 8,500 ms gives a gap of 1,500, which is
        // under 3,000, so it is dropped; at 11,500 ms the gap is 3,000 and it proceeds.
        if (now - lastRewardAdRequestTime < REWARD_AD_DEBOUNCE_INTERVAL) {
            LogUtil.d(TAG, "showRewardAd -> debounce, ignore")
            ToastUtil.showMessage("广告获取中，请稍后再试")
            return
        }
        // Stamped before the ad call, so a request that then fails still blocks retries for three
        // seconds.
        lastRewardAdRequestTime = now

        LogUtil.d(TAG, "showRewardAd ->>> ")
        delegate.onAdRequest()
        try {
            AdManager.showRewardAd(activity!!, delegate)
        } catch (e: Exception) {
            LogUtil.e(TAG, "showRewardAd -> error: ${e.message}")
            // Ends the request as a failed load: the loading dialog closes and the user is told.
            delegate.onAdLoadError(-1, e.message ?: "")
        }
    }

    fun showIntersAd(activity: Activity?, delegate: IntersAdStateDelegate, isVip: Boolean){
        // Null system info or ad config counts as closed, because only an explicit true enables
        // interstitials.
        val screenAdOpen = AppDataManager.getSystemInfoData()?.ad?.adBool == true
        if (!checkActivityValid(activity)) return
        if (!screenAdOpen) return
        if (isVip) return
        if (!App.isNoRisk()) return
        LogUtil.d(TAG, "showIntersAd ->>>")
        delegate.onAdRequest()
        try {
            AdManager.showInterstitialAd(activity!!, delegate)
        } catch (e: Exception) {
            LogUtil.e(TAG, "showIntersAd -> error: ${e.message}")
        }
    }

    fun showSplashAd(activity: Activity?, container: ViewGroup, delegate: SplashAdStateDelegate){
        if (!checkActivityValid(activity)) return
        if (!App.isNoRisk()) return
        // The container's current height is passed on to AdManager, so it is 0 if the container
        // has not been laid out yet.
        LogUtil.d(TAG, "showSplashAd ->>>  height: ${container.height}")
        delegate.onAdRequest()
        try {
            AdManager.showSplashAd(activity!!, container, container.height, delegate)
        } catch (e: Exception) {
            LogUtil.e(TAG, "showSplashAd -> error: ${e.message}")
            // Ends the request as a failed load, so the caller leaves or removes the splash.
            delegate.onLoadFail(e.message ?: "")
        }
    }

    fun showNativeAd(activity: Activity?, container: ViewGroup, delegate: NativeAdStateDelegate, isVip: Boolean){
        if (!checkActivityValid(activity)) return
        if (!App.isNoRisk()) return
        if (!isVip){
            delegate.onAdRequest()
            try {
                AdManager.showFeedAd(activity!!, container, delegate)
            } catch (e: Exception) {
                LogUtil.e(TAG, "showNativeAd -> error: ${e.message}")
            }
        }
    }
    // 检查 Activity 是否非空且未在结束
    fun checkActivityValid(activity: Activity?): Boolean {
        // Callers depend on this returning true before they dereference the activity with !!.
        val valid = activity != null && !activity.isFinishing
        if (!valid) {
            LogUtil.d(TAG, "checkActivityValid -> activity is null or finishing")
        }
        return valid
    }
}
