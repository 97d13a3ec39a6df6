/*
 * Shows a guide screen whose start card opens a support dialog asking the user to watch a fixed
 * number of rewarded ads. Each support tap shows an ad through the lazily created reward helper,
 * and a successful ad reports one completion to the dialog. Once the dialog reports all ads
 * watched, the activity opens the main screen and finishes itself. Declining instead dismisses the
 * dialog and exits the app.
 */
package com.galdania.scroll.ui.activity

import android.content.Intent
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.BeautyRewardHelper
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.utils.AppExitUtil
import com.galdania.scroll.common.utils.applyBoldFont
import com.galdania.scroll.common.utils.collectBoldTextViews
import com.galdania.scroll.databinding.ActivityBeautyGuideBinding
import com.galdania.scroll.ui.dialog.beauty.BeautySupportDialog
import com.galdania.scroll.viewmodel.beauty.BeautyViewModel

/**
 * 美化应用引导页
 */
class BeautyGuideActivity : BaseActivity<ActivityBeautyGuideBinding, BeautyViewModel>() {

    companion object {
        private const val AD_COUNT = 3
        private const val DIALOG_CONTENT = "为维护免费运营，我们引入了部分广告来分担运营成本，观看广告可永久免费使用，感谢你的理解与支持！"
    }

    private var supportDialog: BeautySupportDialog? = null
    
    // 激励广告辅助类
    private val rewardHelper by lazy {
        // Lazy, so the helper is built on the first support tap, after the activity and its
        // loading dialog exist.
        BeautyRewardHelper(this, loadingDialog, AdTrigger.CP_BEAUTY_GUIDE_REWARD)
    }

    override fun getViewBinding() = ActivityBeautyGuideBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BeautyViewModel> = BeautyViewModel::class.java

    override fun initData() {
        // 设置应用名称
        val appName = getString(R.string.app_name)
        binding.tvAppName.text = appName
        binding.tvNoticeAppName.text = appName

        // 收集需要加粗的 TextView，布局完成后应用粗体字体
        val boldTextViews = collectBoldTextViews(binding.root)
        // Posting queues the bold styling on the root view's message queue, so it runs after
        // initData returns.
        binding.root.post {
            applyBoldFont(boldTextViews)
        }
    }

    override fun initClick() {
        // 点击开始卡片显示支持对话框
        binding.llStartCard.setOnClickListener {
            showSupportDialog()
        }
    }

    /**
     * 显示支持对话框
     */
    private fun showSupportDialog() {
        // 如果对话框正在显示，不再显示
        if (supportDialog?.isShowing == true) {
            return
        }

        // The guard above blocks a second dialog while one is visible, but a dismissed dialog is
        // replaced by a new instance built from the same content and AD_COUNT.
        supportDialog = BeautySupportDialog(this, DIALOG_CONTENT, AD_COUNT).apply {
            // 设置支持按钮点击回调
            setOnSupport {
                // 使用 BeautyRewardHelper 显示激励广告
                rewardHelper.onResult = { success ->
                    if (success) {
                        // 广告观看完成，回调 dialog
                        onAdCompleted()
                    }
                }
                // onResult is reassigned before every showAd, so only the current dialog hears the
                // result; a false result calls nothing.
                rewardHelper.showAd()
            }
            
            // 设置下次一定按钮点击回调
            setOnNextTime {
                // 退出应用
                exitApp()
            }
            
            // 设置所有广告观看完成回调
            setOnAllWatched {
                // 所有广告都观看完成后跳转到主页
                dismiss()
                // The dialog is dismissed before navigating so it is not left attached to the
                // window that finish then closes.
                startActivity(Intent(this@BeautyGuideActivity, BeautyMainActivity::class.java))
                finish()
            }
            
            show()
        }
    }

    /**
     * 退出应用
     * 点击"下次一定"时调用
     */
    private fun exitApp() {
        // The dialog is dismissed first so its window is not left open while the app exits.
        supportDialog?.dismiss()
        AppExitUtil.exit(this)
    }
}
