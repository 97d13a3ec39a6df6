// Stand-in for the ad SDK (not available to this build): callbacks of a feed (native) ad.
package com.cssky.adadapter.listener

import com.cssky.adadapter.model.AdEcpmInfo

interface FeedAdListener {
    /** Called instead of onAdShow when no ad can be shown; the app does not handle it. */
    fun onAdLoadError(errorCode: Int, errorMsg: String) {}
    fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?)
    fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?)
    fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?)
}
