/*
 * Gives dialogs a shared window look: a full-screen window with a transparent or black background
 * and a set dim, so the content view's first child sits centered as a card. showCenterSheet builds
 * and shows the dialog, styles its window, and can hook a touch listener on the content root. That
 * listener cancels the dialog on taps outside the card and the feed ad container, and cancelling
 * then runs the caller's onCancel.
 */
package com.galdania.scroll.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.galdania.scroll.R

/**
 * 居中弹窗统一样式：窗口撑满屏幕，卡片通过 Gravity.CENTER 居中；
 * 可选在卡片（及信息流广告容器）以外的区域点击时取消弹窗。
 */
object DialogHelper {

    /** 默认遮罩透明度 */
    const val DIM_SHEET = 0.45f

    /** 加载型弹窗使用的更深遮罩 */
    const val DIM_LOADING_SHEET = 0.55f

    /** 应用居中弹窗统一窗口属性 */
    fun applyCenterSheetWindow(window: Window, dimAmount: Float) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Both dimensions are MATCH_PARENT, so the window covers the screen and the dim shows
        // through the transparent background around the card.
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        window.setGravity(Gravity.CENTER)
        // Clearing the decor padding lets the content root fill the whole window with no inset
        // margin.
        window.decorView.setPadding(0, 0, 0, 0)
        window.setDimAmount(dimAmount)
    }

    fun applyFullscreenWindow(window: Window) {
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * 显示居中弹窗；开启 [cancelOnOutsideTap] 时，点击卡片外区域会取消弹窗并触发 [onCancel]。
     */
    fun showCenterSheet(
        context: Context,
        contentView: View,
        dimAmount: Float = DIM_SHEET,
        cancelable: Boolean = true,
        cancelOnOutsideTap: Boolean = false,
        onCancel: (() -> Unit)? = null,
    ): Dialog {
        val dialog = Dialog(context)
        dialog.setContentView(contentView)
        dialog.setCancelable(cancelable)
        // A full-screen window leaves no area outside it to touch, so the platform's outside-touch
        // cancel would never fire; attachOutsideCardTap finds outside taps instead.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { onCancel?.invoke() }
        dialog.show()
        // Styling runs after show(); if the window is null, the dialog keeps its default layout.
        dialog.window?.let { applyCenterSheetWindow(it, dimAmount) }
        if (cancelOnOutsideTap) {
            attachOutsideCardTap(contentView) {
                dialog.cancel()
            }
        }
        return dialog
    }

    private fun attachOutsideCardTap(root: View, onOutsideTap: () -> Unit) {
        // The card is the root's first child; if the root is not a ViewGroup or has no children,
        // no listener is attached.
        val card = (root as? ViewGroup)?.getChildAt(0) ?: return
        val feedContainer = root.findViewById<View>(R.id.flTuneFeedAdContainer)
        root.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // event.x/y are relative to root, and card.left to card.bottom are relative to its
                // parent root, so both use one space; e.g. a card spanning x=40 to 680 and a tap
                // at x=20 count as outside and cancel.
                val insideCard = event.x >= card.left && event.x <= card.right &&
                    event.y >= card.top && event.y <= card.bottom
                val insideFeed = feedContainer?.let { f ->
                    event.x >= f.left && event.x <= f.right &&
                        event.y >= f.top && event.y <= f.bottom
                } ?: false
                if (!insideCard && !insideFeed) {
                    onOutsideTap()
                    // Only ACTION_DOWN is tested; returning true consumes it, while false leaves
                    // every other event unhandled.
                    return@setOnTouchListener true
                }
            }
            false
        }
    }
}
