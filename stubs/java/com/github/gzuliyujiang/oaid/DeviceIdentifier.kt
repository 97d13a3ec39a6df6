// Stand-in for the OAID library (not available to this build): registration at app start. There
// is no OAID provider here, so it has nothing to set up.
package com.github.gzuliyujiang.oaid

import android.app.Application

object DeviceIdentifier {

    fun register(application: Application) {
    }
}
