package com.galdania.scroll.ad1.support

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Holds a reward's settlement until its host activity is resumed again (the ad's own screen has
 * closed), so results and toasts land on a live screen; a missing or destroyed host settles now.
 */
object RewardSettleGate {
    fun awaitSettle(host: Activity?, settle: () -> Unit) {
        val lifecycle = (host as? LifecycleOwner)?.lifecycle
        if (lifecycle == null || lifecycle.currentState == Lifecycle.State.DESTROYED ||
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            settle()
            return
        }
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                settle()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                settle()
            }
        })
    }
}
