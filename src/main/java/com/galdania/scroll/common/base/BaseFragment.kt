package com.galdania.scroll.common.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding

/**
 * Inflates the binding in onCreateView; once the view exists, creates the view model and runs
 * initView, initObserver, initData and initClick in that order.
 */
abstract class BaseFragment<VB : ViewBinding, VM : BaseViewModel> : Fragment() {

    lateinit var binding: VB
        private set
    lateinit var viewModel: VM
        private set

    /** The host's context, for as long as the fragment is attached. */
    val mContext: Context get() = requireContext()

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    abstract fun getViewModelClass(): Class<VM>

    open fun initView() {}
    open fun initObserver() {}
    open fun initData() {}
    open fun initClick() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = getViewBinding(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[getViewModelClass()]
        initView()
        initObserver()
        initData()
        initClick()
    }
}
