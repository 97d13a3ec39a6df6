/*
 * Runs a one-shot 60-second countdown that then asks AdShowManager to show an interstitial on the
 * current activity under the timed-interstitial trigger. start restarts the countdown from zero,
 * and cancel stops it and drops the timer.
 */
package com.galdania.scroll.ad

import android.os.CountDownTimer
import com.galdania.scroll.App
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.common.utils.LogUtil

object IntersTimer {
    private var adShowReadied = false
    private var countDownTimer: CountDownTimer? = null
    internal const val TAG = "IntersTimer"
    internal val adsViewModel by lazy { App.adsViewModel }
    fun start() {
        // Cancelling first keeps a second start from leaving two timers running.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                LogUtil.d(TAG,"onFinish")
                // Fires once per start; nothing here restarts the timer, so another interstitial
                // needs another start call.
                AdShowManager.showIntersAd(App.currentActivity,object : IntersAdStateDelegate(adsViewModel, AdTrigger.CP_TIME_INTERS.value){},App.isVIP)
            }

            override fun onTick(millisUntilFinished: Long) {
                LogUtil.d(TAG,"onTick: ${millisUntilFinished}")

            }

        }
        countDownTimer?.start()
        LogUtil.e("timer start>>>")
    }

    fun cancel(){
        LogUtil.e("timer cancel>>>")
        adShowReadied = false
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
