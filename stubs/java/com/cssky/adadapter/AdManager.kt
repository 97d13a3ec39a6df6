// Stand-in for the ad SDK (not available to this build). No ad network is reached: init always
// succeeds, and a shown ad "plays" as a chain of callbacks posted to the main looper: it shows at
// once and, PLAY_MS later, rewards and closes.
// Settings (system properties, read at each show):
//   ads.noReward=true  a rewarded ad shows and closes without onReward
//   ads.fail=true      every show reports a load error ("stand-in: no fill") instead
package com.cssky.adadapter

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.cssky.adadapter.config.AdConfig
import com.cssky.adadapter.config.AdPlatformType
import com.cssky.adadapter.listener.AdSdkInitCallback
import com.cssky.adadapter.listener.BannerAdListener
import com.cssky.adadapter.listener.FeedAdListener
import com.cssky.adadapter.listener.InterstitialAdListener
import com.cssky.adadapter.listener.RewardAdListener
import com.cssky.adadapter.listener.SplashAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import java.util.UUID

object AdManager {

    private const val NO_FILL = "stand-in: no fill"

    /** How long a shown full-screen ad "plays" before it rewards and closes. */
    private const val PLAY_MS = 1000L

    private val handler = Handler(Looper.getMainLooper())
    private var config: AdConfig? = null

    fun init(context: Context, platformType: AdPlatformType, config: AdConfig, callback: AdSdkInitCallback) {
        this.config = config
        handler.post { callback.onAdInitSuccess() }
    }

    /** Preloading has nothing to fetch here. */
    fun loadRewardAd(activity: Activity) {
    }

    fun loadInterstitialAd(activity: Activity) {
    }

    fun showRewardAd(activity: Activity, listener: RewardAdListener) {
        if (failSetting()) {
            handler.post { listener.onAdLoadError(-1, NO_FILL) }
            return
        }
        val info = info("reward", config?.placementID?.adId)
        val transId = UUID.randomUUID().toString()
        val rewarded = System.getProperty("ads.noReward") != "true"
        handler.post {
            listener.onAdShow(info, transId)
            handler.postDelayed({
                if (rewarded) {
                    listener.onReward(info, transId, true, 0, null)
                }
                handler.post {
                    if (rewarded) {
                        listener.onVideoComplete(info, transId)
                    }
                    handler.post { listener.onAdClose(info, transId) }
                }
            }, PLAY_MS)
        }
    }

    fun showInterstitialAd(activity: Activity, listener: InterstitialAdListener) {
        if (failSetting()) {
            handler.post { listener.onAdLoadError(-1, NO_FILL) }
            return
        }
        val info = info("interstitial", config?.placementID?.interstitalAdPlacementId)
        val transId = UUID.randomUUID().toString()
        handler.post {
            listener.onAdShow(info, transId)
            handler.postDelayed({ listener.onAdClose(info, transId) }, PLAY_MS)
        }
    }

    fun showSplashAd(activity: Activity, container: ViewGroup, height: Int, listener: SplashAdListener) {
        if (failSetting()) {
            handler.post { listener.onLoadFail(NO_FILL) }
            return
        }
        val info = info("splash", config?.placementID?.splashAdPlacementId)
        handler.post {
            listener.onLoadSuccess(info)
            handler.post {
                listener.onShowSuccess(info)
                handler.postDelayed({ listener.onAdClose(0, info) }, PLAY_MS)
            }
        }
    }

    fun showFeedAd(activity: Activity, container: ViewGroup, listener: FeedAdListener) {
        if (failSetting()) {
            handler.post { listener.onAdLoadError(-1, NO_FILL) }
            return
        }
        val info = info("feed", config?.placementID?.nativeAdPlacementId)
        val transId = UUID.randomUUID().toString()
        handler.post {
            addAdLabel(activity, container)
            listener.onAdShow(info, transId)
        }
    }

    fun showBannerAd(activity: Activity, container: ViewGroup, listener: BannerAdListener) {
        if (failSetting()) {
            handler.post { listener.onAdLoadError(-1, NO_FILL) }
            return
        }
        val info = info("banner", config?.placementID?.bannerAdPlacementId)
        val transId = UUID.randomUUID().toString()
        handler.post {
            addAdLabel(activity, container)
            listener.onAdShow(info, transId)
        }
    }

    private fun failSetting(): Boolean = System.getProperty("ads.fail") == "true"

    private fun info(adType: String, placementId: String?): AdEcpmInfo {
        return AdEcpmInfo(
            platformName = "standin",
            adSourceId = "standin-source",
            placementId = placementId ?: "",
            adType = adType,
            ecpm = "0",
            currency = "CNY",
            requestId = UUID.randomUUID().toString()
        )
    }

    /** The container is the app's slot for this ad, so the label replaces what an earlier ad left. */
    private fun addAdLabel(activity: Activity, container: ViewGroup) {
        val label = TextView(activity)
        label.text = "广告"
        container.removeAllViews()
        container.addView(label)
    }
}
