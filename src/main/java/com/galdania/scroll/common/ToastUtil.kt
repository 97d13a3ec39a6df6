/*
 * Shows toasts from the application context, either delayed so that rapid calls collapse into one
 * or shown at once. The field pending holds the runnable that is still queued on the main-looper
 * handler, and toast holds the last toast shown. Every show path and cancel() clears the queued
 * runnable, and showNow() cancels the earlier toast before it makes a new one.
 */
package com.galdania.scroll.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.galdania.scroll.ad1.App

/**
 * 全局 Toast 封装：
 *  1) **500ms 防抖合并**：短时间内多次调用 [showMessage]，只以最后一条为准。
 *  2) [showShort] 立刻清掉 pending 队列并立即弹一条短 Toast，用于需要即时反馈的场景。
 */
object ToastUtil {

    private var toast: Toast? = null
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    private const val DELAY_MS = 500L

    /**
     * The context is looked up on each access, so the object never stores a Context.
     */
    private val mContext: Context
        get() = App.getInstance().getApplicationContext()

    /**
     * 合并展示：500ms 内多次调用只以最后一次为准，避免 Toast 连弹刷屏。
     */
    fun showMessage(message: String?) {
        if (message.isNullOrEmpty()) return
        // Removing the earlier runnable restarts the 500 ms window; for example, calls at 0 ms and
        // 300 ms show only the second message, at 800 ms.
        pending?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            showNow(message)
        }
        pending = runnable
        handler.postDelayed(runnable, DELAY_MS)
    }

    fun showMessage(resId: Int) {
        showMessage(mContext.getString(resId))
    }

    /**
     * 立刻展示（不做合并）。调用前先取消 pending，
     * 避免先前排队的 Toast 稍后冒出来盖住本条。
     */
    fun showShort(message: String) {
        if (message.isEmpty()) return
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        showNow(message)
    }

    fun showShort(resId: Int) {
        showShort(mContext.getString(resId))
    }

    fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        toast?.cancel()
        toast = null
    }

    private fun showNow(message: String) {
        // The queued runnable has run by now, so it is cleared and cancel() has nothing left to
        // remove.
        pending = null
        try {
            // The previous toast is cancelled so the new text replaces it instead of waiting
            // behind it.
            toast?.cancel()
            toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT).apply { show() }
        } catch (e: Exception) {
            // 展示失败时静默忽略，不影响主流程
        }
    }
}
