/*
 * Shows the update message given to the constructor and passes the update and close taps to
 * UpdataClickListener. Neither button dismisses the dialog here, so the listener decides what
 * happens. Taps do nothing until a listener is set.
 */
package com.galdania.scroll.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.databinding.DialogUpdataBinding

/** The version-update dialog: the update message, an update button and a close button. */
class UpdataDialog(context: Context, private val msg: String?) :
    BaseDialog<DialogUpdataBinding>(context, R.style.UpdataDialog) {

    interface UpdataClickListener {
        fun onClick()
        fun onClose()
    }

    private var listener: UpdataClickListener? = null

    fun setUpdataClickListener(listener: UpdataClickListener) {
        this.listener = listener
    }

    override fun getViewBinding(inflater: LayoutInflater) = DialogUpdataBinding.inflate(inflater)

    override fun initData() {
        // msg may be null; the TextView then shows nothing.
        binding.updateMsg.text = msg
    }

    override fun initClick() {
        binding.updateBtn.setOnClickListener { listener?.onClick() }
        binding.close.setOnClickListener { listener?.onClose() }
    }
}
