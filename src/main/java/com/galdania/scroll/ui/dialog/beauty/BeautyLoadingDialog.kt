/*
 * Shows a non-cancelable dialog whose progress rises by 10% per tick. Ticks run on the main
 * handler, LOADING_MS / 10 = 500 ms apart, so the bar reaches 100% after ten ticks, about 5 s. It
 * then calls onFinished. onStop removes the pending tick, so a stopped dialog stops counting.
 */
package com.galdania.scroll.ui.dialog.beauty

import android.content.Context
import android.view.LayoutInflater
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.common.utils.getMainHandler
import com.galdania.scroll.databinding.DialogBeautyLoadingBinding

/** "Starting the node service": fills its progress over [LOADING_MS], then runs the finished callback. */
class BeautyLoadingDialog(context: Context) : BaseDialog<DialogBeautyLoadingBinding>(context, R.style.BeautyDialog) {

    private var onFinished: () -> Unit = {}
    private var progress = 0

    private val tick = object : Runnable {
        override fun run() {
            progress += 10
            binding.pbLoading.progress = progress
            binding.tvLoadingPercent.text = "$progress%"
            // At 100 the tick is not posted again, so onFinished runs once per run. Below 100 the
            // tick posts itself for the next 500 ms.
            if (progress >= 100) onFinished() else getMainHandler().postDelayed(this, LOADING_MS / 10)
        }
    }

    fun setOnFinished(listener: () -> Unit) { onFinished = listener }

    override fun getViewBinding(inflater: LayoutInflater) = DialogBeautyLoadingBinding.inflate(inflater)

    override fun initData() {
        setCancelable(false)
        getMainHandler().postDelayed(tick, LOADING_MS / 10)
    }

    override fun onStop() {
        // Without this, a queued tick would go on writing to the views after the dialog is
        // stopped.
        getMainHandler().removeCallbacks(tick)
        super.onStop()
    }

    companion object {
        private const val LOADING_MS = 5000L
    }
}
