/*
 * Counts rewarded ads watched within one dialog. The watch button only asks the listener to show
 * an ad, and the caller must call onRewardWatched when a reward is earned. Each call raises the
 * count and refreshes the progress text, and reaching totalCount dismisses and runs the action
 * from setOnAllWatched. Back presses and outside taps don't cancel it.
 */
package com.galdania.scroll.ui.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.databinding.DialogMultiAdUnlockBinding

/**
 * Asks for [totalCount] fully watched rewarded ads; each one is reported by [onRewardWatched],
 * and the last one closes the dialog and runs the all-watched action.
 */
class MultiAdUnlockDialog(
    activity: Activity,
    private val title: String,
    private val subtitle: String,
    private val totalCount: Int
) : BaseDialog<DialogMultiAdUnlockBinding>(activity, R.style.UpdataDialog) {

    interface TipListener {
        fun watchAd()
        fun close()
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }

    private var tipListener: TipListener? = null
    private var allWatched: () -> Unit = {}
    /**
     * Kept only in this dialog instance and starts at 0.
     */
    private var watched = 0

    fun setTipListener(tipListener: TipListener) {
        this.tipListener = tipListener
    }

    fun setOnAllWatched(action: () -> Unit) {
        allWatched = action
    }

    override fun getViewBinding(inflater: LayoutInflater) = DialogMultiAdUnlockBinding.inflate(inflater)

    override fun initData() {
        setCancelable(false)
        binding.dialogTitle.text = title
        binding.dialogSubtitle.text = subtitle
        showProgress()
        tipListener?.showNativeAdView(binding.nativeAdView)
    }

    override fun initClick() {
        binding.watchAd.setOnClickListener { tipListener?.watchAd() }
        binding.close.setOnClickListener {
            dismiss()
            tipListener?.close()
        }
    }

    fun onRewardWatched() {
        watched++
        showProgress()
        // With totalCount 3, progress goes 0/3, 1/3, 2/3, 3/3, and the third call dismisses and
        // runs allWatched.
        if (watched >= totalCount) {
            dismiss()
            allWatched()
        }
    }

    private fun showProgress() {
        binding.dialogProgress.text = context.getString(R.string.multi_ad_unlock_progress, watched, totalCount)
    }
}
