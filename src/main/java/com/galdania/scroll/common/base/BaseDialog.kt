package com.galdania.scroll.common.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

/**
 * A dialog with its own ViewBinding; initData and initClick run once the content view is set.
 */
abstract class BaseDialog<VB : ViewBinding>(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    lateinit var binding: VB
        private set

    abstract fun getViewBinding(inflater: LayoutInflater): VB

    open fun initData() {}
    open fun initClick() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = getViewBinding(layoutInflater)
        setContentView(binding.root)
        initData()
        initClick()
    }
}
