/*
 * Shows the tip text and asks the listener to watch ads for an unlock. Tapping look reports this
 * dialog's ad group id and the number the next ad would be. The caller calls addNum once an ad is
 * watched. Closing calls close through dismiss.
 */
package com.galdania.scroll.ui.dialog.home

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.databinding.DialogUnlockBinding

/**
 * 广告解锁
 */
class UnlockDialog(context: Context,private val tip: String?,private val unlock:Boolean= true) :
    BaseDialog<DialogUnlockBinding>(context, R.style.UpdataDialog) {


    private var tipListener:TipListener?=null
    /**
     * The id is generated once per dialog, so every sure call from this dialog passes the same
     * group id.
     */
    private val adGroupId = AdIdGenerator.generateIdForAdGroupId()
    private var hasLookAdNum = 0


    override fun getViewBinding(inflater: LayoutInflater): DialogUnlockBinding {
        return DialogUnlockBinding.inflate(inflater)
    }

    override fun initClick() {
        super.initClick()
        binding.tip.text = tip
        binding.tip2.text = tip
        binding.close.setOnClickListener {
            dismiss()
        }
        binding.look.setOnClickListener {
            // This passes the number of the ad about to be watched. With no addNum calls it is 1,
            // and after two calls it is 3.
            tipListener?.sure(adGroupId,hasLookAdNum+1)
        }
        // The native ad is requested only if tipListener was set before initClick ran.
        tipListener?.loadNativeAd(binding.nativeAdView)
    }
    fun addNum(){
        hasLookAdNum+=1
    }
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }

    interface TipListener{
        fun sure(adGroupId:String,lookAdNum:Int)
        fun close()
        fun loadNativeAd(nativeAdView:FrameLayout)
    }

    fun setTipListener(tipListener: TipListener) {
        this.tipListener = tipListener
    }
}
