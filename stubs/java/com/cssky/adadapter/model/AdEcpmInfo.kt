// Stand-in for the ad SDK (not available to this build): the price and source details of one ad,
// given to the listeners' callbacks. The stand-in fills it with made-up values.
package com.cssky.adadapter.model

data class AdEcpmInfo(
    var platformName: String = "",
    var adSourceId: String = "",
    var placementId: String = "",
    var adType: String = "",
    var ecpm: String = "0",
    var currency: String = "CNY",
    var requestId: String = ""
)
