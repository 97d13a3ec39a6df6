package com.galdania.scroll.ui.dialog.chat

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.databinding.DialogChangeAppellationBinding

/**
 * 修改昵称: "确定" hands the typed nickname to sure (the caller dismisses); the close button
 * dismisses and reports close. The bottom container is handed out for a native ad once shown.
 */
class ChangeAppellationDialog(context: Context) :
    BaseDialog<DialogChangeAppellationBinding>(context, R.style.FullScreenDialog) {

    private var tipListener: TipListener? = null

    fun setTipListener(tipListener: TipListener?) {
        this.tipListener = tipListener
    }

    override fun getViewBinding(inflater: LayoutInflater) = DialogChangeAppellationBinding.inflate(inflater)

    override fun initData() {
        tipListener?.showNativeAdView(binding.nativeAdView)
    }

    override fun initClick() {
        binding.close.setOnClickListener {
            dismiss()
            tipListener?.close()
        }
        binding.sure.setOnClickListener {
            tipListener?.sure(binding.etNickname.text.toString().trim())
        }
    }

    interface TipListener {
        fun close()
        fun sure(nicknameStr: String?)
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
