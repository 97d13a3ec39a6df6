package com.galdania.scroll.ad1

import android.os.CountDownTimer
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.common.utils.LogUtil

/**
 * 插屏广告定时器 —— 提供"按目标页面分组"的插屏广告显示时机管理。
 *
 * ## 核心设计
 * 1. 目标页面可见时启动 1 分钟倒计时（已在计时则不重复启动）
 * 2. 定时到期：有目标页面可见则立即展示插屏；
 *    否则设置 [pendingShow]，等下一次目标页面可见时展示
 *
 * ## 使用方式
 * ```
 * // onResume 中调用
 * IntersTimer.onTargetVisible(IntersTimer.TARGET_CLASS)
 * IntersTimer.onTargetVisible(IntersTimer.TARGET_MINE)
 *
 * // onPause 中调用
 * IntersTimer.onTargetHidden(IntersTimer.TARGET_CLASS)
 * IntersTimer.onTargetHidden(IntersTimer.TARGET_MINE)
 * ```
 *
 * 目标页面列表维护在 [activeTargets] 中，扩展只需调用 [onTargetVisible] / [onTargetHidden] 即可。
 */
object IntersTimer {
    private const val TAG = "IntersTimer"
    /**
     * 60000 ms is one minute. The 1000 ms tick only logs.
     */
    private const val INTERVAL = 60000L

    /** 班级目标页面 key */
    const val TARGET_CLASS = "class"

    /** "我的"目标页面 key */
    const val TARGET_MINE = "mine"

    // ========== 状态 ==========

    private var countDownTimer: CountDownTimer? = null

    /** 当前可见的目标页面集合（支持多页面同时可见） */
    private val activeTargets = mutableSetOf<String>()

    /** 定时到期时没有目标页面可见，标记待展示 */
    private var pendingShow = false

    // ========== 公开 API ==========

    /**
     * 目标页面可见时调用（通常在 onResume 中）。
     *
     * - 将 [targetKey] 加入可见集合
     * - 如果 pendingShow 为 true（定时已到期但当时无目标页面可见），立即展示
     * - 否则启动 1 分钟定时器（已在计时则忽略）
     */
    fun onTargetVisible(targetKey: String) {
        // A set, so a repeated visible call for the same key adds nothing, and one hidden call
        // removes it.
        activeTargets.add(targetKey)
        if (pendingShow) {
            // Cleared before showing, so a second visible call does not show another ad for the
            // same expiry.
            pendingShow = false
            tryShowAd()
        } else {
            start()
        }
    }

    /**
     * 目标页面隐藏时调用（通常在 onPause 中）。
     *
     * - 将 [targetKey] 从可见集合中移除
     */
    fun onTargetHidden(targetKey: String) {
        activeTargets.remove(targetKey)
    }

    /**
     * 停止定时器并清除待展示标记。
     */
    fun cancel() {
        LogUtil.d(TAG, "timer cancel>>>")
        pendingShow = false
        countDownTimer?.cancel()
        countDownTimer = null
    }

    fun start() {
        // A timer that is counting makes this a no-op; onFinish and cancel() null it.
        if (countDownTimer != null) return
        countDownTimer = object : CountDownTimer(INTERVAL, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                LogUtil.d(TAG, "onTick: $millisUntilFinished")
            }

            override fun onFinish() {
                LogUtil.d(TAG, "onFinish")
                // Cleared here, so a later start() counts again even when no ad shows.
                countDownTimer = null
                if (activeTargets.isNotEmpty()) {
                    tryShowAd()
                } else {
                    // No target is visible, so the expiry is held until the next onTargetVisible.
                    pendingShow = true
                }
            }
        }.start()
        LogUtil.d(TAG, "timer start>>>")
    }

    private fun tryShowAd() {
        // startTimer = true makes closing this ad restart the countdown. currentActivity may be
        // null here.
        AdShowManager.showIntersAd(App.currentActivity, object :
            IntersAdStateDelegate(App.adsViewModel, AdTrigger.TIMER_INTERS.value, startTimer = true) {}, false)
    }
}
