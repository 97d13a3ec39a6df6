package com.galdania.scroll.ad1.support

import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.ad.AdBehavior
import com.galdania.scroll.ad1.App
import com.galdania.scroll.viewmodel.ads.AdsViewModel

/** The ad kinds the delegates report; code is the type the backend records. */
enum class AdType(val code: String) {
    REWARDED("1"),
    INTERSTITIAL("2"),
    FEED("3"),
    BANNER("4"),
    SPLASH("5")
}

/**
 * What one delegate reports: its trigger point, ad kind, placement and group id stay fixed, and
 * each event goes to the backend through AdsViewModel.uploadAdBehavior.
 */
class AdReportSession(
    private val adsViewModel: AdsViewModel,
    val triggerPoint: String,
    val adType: AdType,
    val placementId: String,
    val adGroupId: String,
    val isPreAd: Boolean,
    val lookAdNum: Int,
) {
    /** The info sent with a request or a failure, before the SDK has handed any. */
    fun emptyInfo(): AdEcpmInfo = AdEcpmInfo(placementId = placementId, adType = adType.code)

    /** The SDK's info with the placement and kind filled in; null when the SDK handed none. */
    fun normalize(info: AdEcpmInfo?): AdEcpmInfo? = info?.copy(
        placementId = info.placementId.ifEmpty { placementId },
        adType = adType.code
    )

    fun report(behavior: AdBehavior, info: AdEcpmInfo = emptyInfo(), callback: ((Boolean) -> Unit)? = null) {
        val packageName = if (App.isAttached) App.packageName else ""
        if (callback == null) {
            adsViewModel.uploadAdBehavior(adGroupId, triggerPoint, behavior.type, packageName, lookAdNum, isPreAd, info)
        } else {
            adsViewModel.uploadAdBehavior(adGroupId, triggerPoint, behavior.type, packageName, lookAdNum, isPreAd, info, callback)
        }
    }
}
