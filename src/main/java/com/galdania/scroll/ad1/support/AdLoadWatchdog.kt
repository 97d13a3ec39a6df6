package com.galdania.scroll.ad1.support

import com.galdania.scroll.common.utils.mainHandler

/** Runs onTimeout on the main thread when timeoutMs pass after start without a cancel. */
class AdLoadWatchdog(private val timeoutMs: Long, private val onTimeout: () -> Unit) {
    private val runnable = Runnable { onTimeout() }

    fun start() {
        mainHandler.removeCallbacks(runnable)
        mainHandler.postDelayed(runnable, timeoutMs)
    }

    fun cancel() {
        mainHandler.removeCallbacks(runnable)
    }
}
