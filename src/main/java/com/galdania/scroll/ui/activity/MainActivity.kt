/*
 * Hosts two bottom-navigation tabs, each a fragment kept in the fragment manager under its menu
 * item id, and arranges ad loading and display around them. initData runs setup in a fixed order:
 * back-press handling, window insets, bottom navigation, the interstitial timer, staggered ad
 * preloading, and a version update request. The update result is observed in initObserver and
 * opens the update dialog. Tab selections that actually change tab are counted, and every fourth
 * one asks AdShowManager for an interstitial. A second back press within the exit interval ends
 * the process.
 */
package com.galdania.scroll.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.cssky.adadapter.model.AdEcpmInfo
import com.umeng.analytics.MobclickAgent
import com.galdania.scroll.App
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.IntersTimer
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.common.utils.VersionUtil
import com.galdania.scroll.common.utils.mainHandler
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.databinding.ActivityMainBinding
import com.galdania.scroll.manage.FeedbackManage
import com.galdania.scroll.ui.dialog.UpdataDialog
import com.galdania.scroll.ui.dialog.home.FirstUnlockDialog
import com.galdania.scroll.ui.fragment.home.HomeFragment
import com.galdania.scroll.ui.fragment.home.RankingListFragment
import com.galdania.scroll.viewmodel.MainViewModel
import kotlin.system.exitProcess

/**
 * 主Activity，使用底部导航栏管理Fragment
 */
class MainActivity : BaseActivity<ActivityMainBinding, MainViewModel>() {
    /** 标签页切换计数 */
    private var tabSwitchCount = 0
    /**
     * Milliseconds within which a second back press exits; compared against backPressedTime in the
     * back callback.
     */
    private val exitInterval = 2000L
    /**
     * Starts at zero, so the first press always only warns: currentTimeMillis minus zero far
     * exceeds 2000.
     */
    private var backPressedTime = 0L
    /**
     * Generated once per activity instance and passed to the reward ad delegate in
     * showFirstUnlockDialog.
     */
    private val adGroupId  = AdIdGenerator.generateIdForAdGroupId()
     private var page = 0
    /**
     * Compared with each selected item id so that only a change of tab counts toward the
     * interstitial threshold.
     */
    private var lastSelectedItemId = 0
    companion object {
        var aiId: String? = null
        const val EXTRA_GO_TO_HAREM = "extra_go_to_harem"
        const val EXTRA_GO_TO_SQUARE = "extra_go_to_square"
        /** 底部导航：累计切换达到此次数则尝试调用插屏 */
        private const val TAB_SWITCH_INTERS_THRESHOLD = 4
       var isGoRank = false
    }
    /**
     * Read from App on first use and passed to every ad delegate built here.
     */
    private val adsViewModel by lazy {
        App.adsViewModel
    }


    private val TAG = "MainActivity"
    override fun getViewBinding()= ActivityMainBinding.inflate(layoutInflater)

    override fun getViewModelClass()= MainViewModel::class.java
     var x1 = 0f
     var y1 = 0f
     var x = 0f
     var y = 0f
    override fun initObserver() {
        super.initObserver()
        // Only a true result shows the success toast; false is ignored.
        viewModel.submitUserFeedbackResult.observe(this) {
            if (it) {
                ToastUtil.showMessage("反馈成功")
            }
        }
        viewModel.versionUpdateResult.observe(this) {
            LogUtil.d(TAG, "versionUpdateResult: ${it}")
            // Each emitted update result builds a new dialog that cannot be cancelled, so only its
            // own buttons close it.
            val dialog = UpdataDialog(this, it.updateMsg)
            dialog.setCancelable(false)
            dialog.setUpdataClickListener(object : UpdataDialog.UpdataClickListener{
                override fun onClick() {
                    it?.let { data ->
                        val url = data.apkPath
                        // Null, empty or malformed URLs stop here with a toast, and the dialog
                        // stays open.
                        if (url.isNullOrEmpty() || !URLUtil.isValidUrl(url)) {
                            ToastUtil.showMessage("下载地址无效")
                            return
                        }

                        // startActivity throws when no app can handle the view intent; the catch
                        // shows a toast instead of crashing.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            // A forced update keeps the dialog up after the link opens, so the
                            // user cannot get past it.
                            if ( !data.isForceUpdate){
                                dialog.dismiss()
                            }

                        } catch (e: Exception) {
                            ToastUtil.showMessage("无法打开下载链接")
                        }
                    }

                }
                override fun onClose() {
                    // The close is reported with the sub-channel id before the dialog goes away.
                    viewModel.closeVersionUpdate(it.tksyVersionUpdateSubChannelId.toString())
                    it?.let {
                        // Closing a forced update finishes the activity instead of just dismissing
                        // the dialog.
                        if ( it.isForceUpdate){
                            this@MainActivity.finish()
                        }else{
                            dialog.dismiss()
                        }
                    }
                }
            })
            dialog.show()
        }
    }
    override fun initData() {
        super.initData()
        // 设置返回键处理
        setupBackPressedCallback()

        setupWindowInsetsForTopBar()
        App.canStartIntersTimer = true

        // 设置底部导航栏
        setupBottomNavigation()

        // 启动插屏广告定时器
        IntersTimer.start()

        preLoadAd()
        // Falls back to 0 when the system info, its ad entry or the id is null.
        val adId = AppDataManager.getSystemInfoData()?.ad?.id?.toInt() ?: 0
        // The version name falls back to an empty string; the response arrives through
        // versionUpdateResult.
        viewModel.versionUpdate("${VersionUtil.getVersionCode()}",VersionUtil.getVersionName()?:"",adId,"android")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

/**
 * 分批预加载广告：激励和插屏错开加载
 */
private fun preLoadAd() {
    // 第一批：预加载激励广告
    mainHandler.postDelayed({
       // The reward preload runs 200 ms after initData and the interstitial preload 200 ms later,
       // so the two loads do not start together.
       AdShowManager.preRewardAd(this)
    }, 200L)
      // 第二批：预加载插屏广告
       mainHandler.postDelayed({
           AdShowManager.preIntersAd(this)
       }, 400L)
}
    override fun initClick() {
        super.initClick()
    }

    private fun setupBottomNavigation() {
        // A null tint list keeps the icons' own colors instead of applying the menu tint.
        binding.bottomNavigation.itemIconTintList = null
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            // 统计标签页切换次数，步数达到时尝试展示插屏广告
            if (item.itemId != lastSelectedItemId) {
                lastSelectedItemId = item.itemId
                if (++tabSwitchCount >= TAB_SWITCH_INTERS_THRESHOLD) {
                    tabSwitchCount = 0
                    tryShowIntersAdOnTabSwitch()
                }
            }
            // Each branch passes a new instance, but switchFragment adds it only when no fragment
            // with that tag exists yet. Returning true lets the item show as selected.
            when (item.itemId) {
                R.id.navigation_home -> {
                    switchFragment(R.id.navigation_home, RankingListFragment())
                    true
                }
                R.id.navigation_mine -> {
                    switchFragment(R.id.navigation_mine, HomeFragment())
                    true
                }
                else -> true
            }
        }
        
        // 默认显示首页Fragment
        switchFragment(R.id.navigation_home, RankingListFragment())
        // 设置图标尺寸（25dp）
        binding.bottomNavigation.post {
            // Posted to the view's queue, so it runs after this setup finishes and the menu view
            // holds its children.
            setBottomNavigationIconSize()
        }
    }

    /**
     * 标签页切换步数已达阈值：尝试展示底部导航插屏广告
     */
    private fun tryShowIntersAdOnTabSwitch() {
        // VIP status goes to showIntersAd; the delegate reports under the tab-switch trigger and
        // uses the activity's loading dialog.
        AdShowManager.showIntersAd(this,object : IntersAdStateDelegate(
            adsViewModel,
            AdTrigger.CP_MAIN_TAB_SWITCH_INTERS.value,
            loadingDialog = loadingDialog
        ){},App.isVIP)
    }

    /**
     * 设置底部导航栏图标尺寸为25dp
     */
    private fun setBottomNavigationIconSize() {
        // Converts 25 dp to pixels: at density 3.0 this gives 75 px, and toInt drops any fraction.
        val iconSizePx = (25 * resources.displayMetrics.density).toInt()
        // The navigation view's first child is taken as the menu view; if it is not a ViewGroup,
        // nothing is resized.
        val menuView = binding.bottomNavigation.getChildAt(0) as? ViewGroup ?: return
        
        // Every ImageView found, at any depth, gets the same width and height; assigning
        // layoutParams back requests a new layout.
        menuView.findImageViews().forEachIndexed { _, imageView ->
            val layoutParams = imageView.layoutParams
            layoutParams.width = iconSizePx
            layoutParams.height = iconSizePx
            imageView.layoutParams = layoutParams
        }
    }
    
    /**
     * 递归查找ViewGroup中的所有ImageView
     */
    private fun ViewGroup.findImageViews(): List<ImageView> {
        // Depth-first: children are visited in index order, nested groups are recursed into, and
        // other views are skipped.
        val imageViews = mutableListOf<ImageView>()
        for (i in 0 until childCount) {
            when (val child = getChildAt(i)) {
                is ImageView -> imageViews.add(child)
                is ViewGroup -> imageViews.addAll(child.findImageViews())
            }
        }
        return imageViews
    }

    /**
     * 切换Fragment（懒加载）
     */
    private fun switchFragment(itemId: Int, fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // The tag is the menu item id as text, so each tab maps to one fragment that stays in the
        // manager across switches.
        val tag = itemId.toString()
        
        // 查找或创建Fragment
        var targetFragment = supportFragmentManager.findFragmentByTag(tag)
        // Null means the tab has no fragment yet, so the passed one is added. Otherwise the passed
        // instance is dropped and the existing one is reused.
        if (targetFragment == null) {
            // 如果Fragment不存在，则添加（懒加载）
            fragments[itemId] = fragment
            targetFragment = fragment
            transaction.add(R.id.fragmentContainer, targetFragment, tag)
        }else{
            fragments[itemId] = targetFragment
        }

        // 隐藏其他Fragment
        supportFragmentManager.fragments.forEach { otherFragment ->
            if (otherFragment != targetFragment && otherFragment.isAdded) {
                // Every other added fragment is hidden, whichever way it was added, so only the
                // target stays visible.
                transaction.hide(otherFragment)
            }
        }
        
        // 显示目标Fragment
        if (targetFragment.isHidden) {
            // A freshly added fragment is not hidden, so show only applies to a tab being returned
            // to.
            transaction.show(targetFragment)
        }
        
        // Allowing state loss means a commit after the state is saved does not throw.
        transaction.commitAllowingStateLoss()
        // Set as soon as the transaction is queued, before it executes.
        currentFragment = targetFragment
    }

    /** 当前显示的Fragment */
    var currentFragment: Fragment? = null
        /**
         * Only switchFragment writes it.
         */
        private set

    // 存储Fragment实例，支持懒加载
    private val fragments = mutableMapOf<Int, Fragment>()
    private var isHome = true
    fun showFeedbackDialog() {
        FeedbackManage.showFeedbackDialog(this)
    }

    private fun setupBackPressedCallback() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                    val currentTime = System.currentTimeMillis()
                    // A first press at time t records t. A second press before t+2000 exits, while
                    // one at t+2500 only records the new time and shows the toast again.
                    if (currentTime - backPressedTime < exitInterval) {
                        // 用户再次按返回键，执行退出逻辑
                        viewModel.closeApp()
                       mainHandler.postDelayed({
                           MobclickAgent.onKillProcess( this@MainActivity)
                           finishAffinity()
                           exitProcess(0) // 关键：完全杀死进程
                       },500)
                    } else {
                        backPressedTime = currentTime
                        // 添加 "再按一次退出" Toast 提示
                        ToastUtil.showMessage("再按一次退出应用")
                    }


            }
        })
    }


    /**
     * Confirming the first-unlock dialog plays a reward ad, and closing it plays an interstitial.
     */
    private fun showFirstUnlockDialog() {
        val dialog = FirstUnlockDialog(this)
        dialog.setTipListener(object : FirstUnlockDialog.TipListener {
            override fun sure(adsNum:Int) {
                // 直接显示激励广告
                AdShowManager.showRewardAd(this@MainActivity,
                    object : RewardAdStateDelegate(
                        adsViewModel,
                        AdTrigger.CP_FIRST_REWARDED.value,
                        adGroupId,
                        true,
                        adsNum,
                        loadingDialog,
                    ) {
                        // Set only by a valid reward, then read when the ad closes to choose
                        // between addAds and fail.
                        var isComplete = false
                        override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                            super.onAdClose(adEcpmInfo, transId)

                            // An ad closed without a valid reward reports failure to the dialog.
                            if (isComplete) {
                                dialog.addAds()
                            }else{
                                dialog.fail()
                            }
                        }
                        override fun onReward(
                            adEcpmInfo: AdEcpmInfo?,
                            transId: String?,
                            isRewardValid: Boolean,
                            rewardType: Int,
                            extraInfo: Bundle?
                        ) {
                            super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                            if (isRewardValid) {
                                isComplete = true
                            }

                        }

                    },false,
                )
            }

            override fun close() {
                // Closing the dialog requests an interstitial under the dialog-close trigger and
                // passes VIP status.
                AdShowManager.showIntersAd(this@MainActivity,object : IntersAdStateDelegate(
                    adsViewModel,
                    AdTrigger.CP_DIALOG_CLOSE_SHOW_INTERS.value,
                    loadingDialog = loadingDialog
                ) { },App.isVIP)
            }

            // Completion of the dialog triggers no action here.
            override fun complete() {

            }
        })
        dialog.show()
    }

}
