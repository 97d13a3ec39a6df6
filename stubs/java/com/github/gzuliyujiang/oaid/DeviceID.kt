// Stand-in for the OAID library (not available to this build). There is no OAID provider on this
// machine, so every query reports an error on the main looper.
package com.github.gzuliyujiang.oaid

import android.content.Context
import android.os.Handler
import android.os.Looper

object DeviceID {

    fun getOAID(context: Context, getter: IGetter) {
        Handler(Looper.getMainLooper()).post {
            getter.onOAIDGetError(IllegalStateException("no OAID provider"))
        }
    }
}
