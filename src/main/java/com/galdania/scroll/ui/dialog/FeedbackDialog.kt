/*
 * Shows the feedback form and hands its three fields as plain strings to the listener's sure, then
 * dismisses. The close button dismisses before calling close. With no listener set, both buttons
 * still dismiss and the input is dropped.
 */
package com.galdania.scroll.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.databinding.DialogFeedbackBinding

/** Feedback form: three text fields, submitted through [TipListener.sure]. */
class FeedbackDialog(context: Context) : BaseDialog<DialogFeedbackBinding>(context, R.style.UpdataDialog) {

    interface TipListener {
        fun close()
        fun sure(peopleStr: String, sceneStr: String, halloffameStr: String)
    }

    private var tipListener: TipListener? = null

    fun setTipListener(tipListener: TipListener) {
        this.tipListener = tipListener
    }

    override fun getViewBinding(inflater: LayoutInflater) = DialogFeedbackBinding.inflate(inflater)

    override fun initClick() {
        binding.close.setOnClickListener {
            dismiss()
            tipListener?.close()
        }
        binding.feedbackSubmit.setOnClickListener {
            // The text is read at submit time and may be empty; nothing checks it here.
            tipListener?.sure(
                binding.feedbackPeople.text.toString(),
                binding.feedbackScene.text.toString(),
                binding.feedbackHalloffame.text.toString()
            )
            dismiss()
        }
    }
}
