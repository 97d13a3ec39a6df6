/*
 * Shows a dialog that cannot be cancelled and counts watched ads. The button sends the current
 * count through sure, and the caller calls addAds after each ad. The third call saves the
 * FIRST_LOOK_ADS flag, calls complete and dismisses the dialog. Every dismiss also calls close.
 */
package com.galdania.scroll.ui.dialog.home

import android.content.Context
import android.view.LayoutInflater
import com.galdania.scroll.R
import com.galdania.scroll.common.base.BaseDialog
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.databinding.DialogFirstUnlockBinding

class FirstUnlockDialog (context: Context) : BaseDialog<DialogFirstUnlockBinding>(context, R.style.UpdataDialog) {
    private var tipListener:TipListener?=null
    private var adsNum = 0
    override fun getViewBinding(inflater: LayoutInflater): DialogFirstUnlockBinding {
        return DialogFirstUnlockBinding.inflate(inflater)
    }

    override fun initData() {
        super.initData()

        // Back presses and outside taps cannot close the dialog, so it ends through addAds or an
        // explicit dismiss.
        setCancelable(false)

    }
    override fun dismiss() {
        super.dismiss()
        tipListener?.close()
    }
    override fun initClick() {
        super.initClick()
        binding.button.setOnClickListener {
            tipListener?.sure(adsNum)
        }
    }

    /**
     * The count goes 0→1→2 with no effect. The third call reaches 3, so the listener gets complete
     * first and then close from dismiss.
     */
    fun addAds(){
        adsNum+=1
        if(adsNum>=3){
            SpUtil.putBoolean(context,"FIRST_LOOK_ADS",true)
            tipListener?.complete()
            dismiss()
        }
    }
    interface TipListener{
        fun sure(adsNum: Int)
        fun close()
        fun complete()
    }

    fun setTipListener(tipListener: TipListener) {
        this.tipListener = tipListener
    }
    fun fail(){

    }
}
