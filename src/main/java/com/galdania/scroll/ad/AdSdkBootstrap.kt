package com.galdania.scroll.ad

import android.content.Context
import com.galdania.scroll.App

/**
 * Starts the ad SDK once per process, with the placement ids of ad.Config, for the screens that
 * come up without the launcher's init.
 */
object AdSdkBootstrap {
    @Volatile
    private var started = false

    fun start(context: Context) {
        if (started || App.initAdSdkSuccess) return
        started = true
        (context.applicationContext as App).initADSDK {}
    }
}
