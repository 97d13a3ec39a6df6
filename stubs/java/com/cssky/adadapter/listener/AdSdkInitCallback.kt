// Stand-in for the ad SDK (not available to this build): result of AdManager.init.
package com.cssky.adadapter.listener

interface AdSdkInitCallback {
    fun onAdInitSuccess()
    fun onAdInitFail(errorCode: Int, errorMsg: String)
}
