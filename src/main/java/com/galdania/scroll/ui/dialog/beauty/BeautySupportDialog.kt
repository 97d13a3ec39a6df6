package com.galdania.scroll.ui.dialog.beauty

import android.content.Context
import android.view.LayoutInflater
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.databinding.DialogBeautySupportBinding

/**
 * Asks the user to support the app with [requiredAdCount] rewarded ads: "support" asks for an ad
 * (the host calls [onAdCompleted] for each one watched), "next time" leaves; once all are watched
 * the all-watched callback runs.
 */
class BeautySupportDialog(
    context: Context,
    private val content: String,
    private val requiredAdCount: Int
) : BaseDialog<DialogBeautySupportBinding>(context, R.style.BeautyDialog) {

    private var watched = 0
    private var onSupport: () -> Unit = {}
    private var onNextTime: () -> Unit = {}
    private var onAllWatched: () -> Unit = {}

    fun setOnSupport(listener: () -> Unit) { onSupport = listener }
    fun setOnNextTime(listener: () -> Unit) { onNextTime = listener }
    fun setOnAllWatched(listener: () -> Unit) { onAllWatched = listener }

    override fun getViewBinding(inflater: LayoutInflater) = DialogBeautySupportBinding.inflate(inflater)

    override fun initData() {
        binding.tvContent.text = content
        updateProgress()
    }

    override fun initClick() {
        binding.tvSupport.setOnClickListener { onSupport() }
        binding.tvNextTime.setOnClickListener { onNextTime() }
    }

    /** Counts one fully watched ad. */
    fun onAdCompleted() {
        watched++
        updateProgress()
        if (watched >= requiredAdCount) onAllWatched()
    }

    private fun updateProgress() {
        binding.tvProgress.text = context.getString(R.string.beauty_support_progress, watched, requiredAdCount)
    }
}
