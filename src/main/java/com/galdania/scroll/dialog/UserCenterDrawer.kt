/*
 * Shows a side panel dialog pinned to the end edge, half the screen wide and full height, with
 * rows that close it and then run the caller's callback. show inflates the view, pads it for
 * system bars, wires the rows, and styles the window after showing it. The dialog field tracks the
 * open panel, so a second show is ignored until dismiss or a cancel clears it.
 */
package com.galdania.scroll.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.galdania.scroll.R
import kotlin.math.max

/**
 * 用户中心面板（右侧侧边抽屉）。
 *
 *  - 窗口动画使用 `UserCenterDrawerAnim`
 *  - 关闭：点击面板外区域（[Dialog.setCanceledOnTouchOutside]=true）或取消按钮
 *  - 选项行：关于我们、查看版本号、客服
 */
class UserCenterDrawer(private val activity: Activity) {

    companion object {
        private const val TAG = "UserCenterDrawer"

        /** 面板宽度占屏幕宽度的比例 */
        private const val WIDTH_RATIO = 0.5f

        /** 背景遮罩透明度 */
        private const val DIM_AMOUNT = 0.45f

        /** 底部最小内边距（dp） */
        private const val MIN_BOTTOM_PADDING_DP = 24
    }

    private var dialog: Dialog? = null

    fun show(onAbout: () -> Unit, onVersion: () -> Unit, onService: () -> Unit) {
        if (dialog?.isShowing == true) return
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_user_center, null)
        applySystemBarInsets(view)

        view.findViewById<View>(R.id.layoutAbout)?.setOnClickListener {
            Log.d(TAG, "点击关于我们")
            // Dismissing first means the callback runs with the panel already closed and the
            // dialog field cleared.
            dismiss()
            onAbout()
        }
        view.findViewById<View>(R.id.layoutVersion)?.setOnClickListener {
            Log.d(TAG, "点击查看版本号")
            dismiss()
            onVersion()
        }
        view.findViewById<View>(R.id.layoutService)?.setOnClickListener {
            Log.d(TAG, "点击客服")
            dismiss()
            onService()
        }
        view.findViewById<View>(R.id.btnUserCenterCancel)?.setOnClickListener {
            Log.d(TAG, "点击取消，关闭用户中心")
            dismiss()
        }

        val d = Dialog(activity)
        d.setContentView(view)
        d.setCancelable(true)
        // 点击面板外区域关闭
        d.setCanceledOnTouchOutside(true)
        // A cancel by back press or outside tap bypasses dismiss(), so the reference is cleared
        // here to let show open a new panel.
        d.setOnCancelListener { dialog = null }
        d.show()

        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is a share of screen pixels, e.g. 1080 px times 0.5 gives 540 px; the height
            // fills the screen.
            setLayout((activity.resources.displayMetrics.widthPixels * WIDTH_RATIO).toInt(), WindowManager.LayoutParams.MATCH_PARENT)
            // 右对齐
            setGravity(Gravity.END)
            setDimAmount(DIM_AMOUNT)
            // Window styling is applied after show(), so a null window leaves the dialog with its
            // default size and position.
            setWindowAnimations(R.style.UserCenterDrawerAnim)
        }
        dialog = d
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    fun isShowing(): Boolean = dialog?.isShowing == true

    /**
     * 把系统栏安全区加到根布局的 padding 上，底部至少保留 [MIN_BOTTOM_PADDING_DP]，
     * 并消费掉 insets。
     */
    private fun applySystemBarInsets(root: View) {
        // Padding equals the system bar insets, with the bottom at least MIN_BOTTOM_PADDING_DP in
        // px. For example, density 3 gives 72 px, so a 63 px navigation bar still yields 72 px of
        // bottom padding.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val minBottomPx = (MIN_BOTTOM_PADDING_DP * v.resources.displayMetrics.density).toInt()
            v.setPadding(
                sys.left,
                sys.top,
                sys.right,
                max(sys.bottom, minBottomPx),
            )
            // Returning CONSUMED stops child views from applying the same insets again.
            WindowInsetsCompat.CONSUMED
        }
        // Asks for an insets pass so the listener runs for this newly inflated view.
        ViewCompat.requestApplyInsets(root)
    }

}
