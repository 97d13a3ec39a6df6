package com.galdania.scroll.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.databinding.DialogNewUserGiftBinding

/**
 * The new-user gift offer; type 0 follows the third message, type 1 a return from background.
 * The bottom slot is handed to the listener for a native ad once the dialog shows.
 */
class NewUserGiftDialog(context: Context, private val type: Int) :
    BaseDialog<DialogNewUserGiftBinding>(context, R.style.UpdataDialog) {

    private var tipListener: TipListener? = null

    override fun getViewBinding(inflater: LayoutInflater) = DialogNewUserGiftBinding.inflate(inflater)

    override fun initData() {
        setCancelable(false)
        binding.tvGiftTitle.setText(if (type == 0) R.string.new_user_gift_title else R.string.new_user_gift_title_return)
        setOnShowListener { tipListener?.showNativeAdView(binding.flNativeAd) }
    }

    override fun initClick() {
        binding.ivClose.setOnClickListener {
            dismiss()
            tipListener?.close()
        }
        binding.btnGift.setOnClickListener { tipListener?.button(type) }
    }

    fun setTipListener(tipListener: TipListener) {
        this.tipListener = tipListener
    }

    interface TipListener {
        fun close()
        fun button(type: Int)
        fun showNativeAdView(nativeAdView: FrameLayout?)
    }
}
