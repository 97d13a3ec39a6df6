package com.galdania.scroll.common.base

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.galdania.scroll.common.ToastUtil
import java.lang.reflect.ParameterizedType

/**
 * Inflates the binding, creates the view model, then runs initView, initObserver, initData and
 * initClick in that order.
 */
abstract class BaseActivity<VB : ViewBinding, VM : BaseViewModel> : AppCompatActivity() {

    lateinit var binding: VB
        private set
    lateinit var viewModel: VM
        private set

    /** One loading dialog per screen, built on first use. */
    val loadingDialog: Dialog by lazy {
        Dialog(this).apply {
            setContentView(ProgressBar(this@BaseActivity))
            setCancelable(false)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    abstract fun getViewBinding(): VB

    /** Null takes the view model class from the second type argument. */
    @Suppress("UNCHECKED_CAST")
    open fun getViewModelClass(): Class<VM>? = null

    open fun isStatusBarLightMode(): Boolean = true

    open fun initView() {}
    open fun initObserver() {}
    open fun initData() {}
    open fun initClick() {}

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = getViewBinding()
        setContentView(binding.root)
        WindowInsetsControllerCompat(window, binding.root).isAppearanceLightStatusBars = isStatusBarLightMode()
        val vmClass = getViewModelClass()
            ?: (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1] as Class<VM>
        viewModel = ViewModelProvider(this)[vmClass]
        initView()
        initObserver()
        initData()
        initClick()
    }

    /** Pads the content's top by the status bar's height, so a top bar sits below it. */
    fun setupWindowInsetsForTopBar() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            v.setPadding(v.paddingLeft, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, v.paddingRight, v.paddingBottom)
            insets
        }
    }

    fun showLoadingDialog() {
        if (!isFinishing && !loadingDialog.isShowing) loadingDialog.show()
    }

    fun dismissLoadingDialog() {
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }

    fun showToast(resId: Int) = ToastUtil.showShort(resId)

    fun showToast(message: String) = ToastUtil.showShort(message)
}
