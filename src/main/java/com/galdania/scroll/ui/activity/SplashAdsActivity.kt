/*
 * Runs a splash screen that hosts a SplashFragment, which shows rewarded ads before the user moves
 * on to BeautyGuideActivity. If the launching intent says configuration is already loaded,
 * initData preloads ads and shows the fragment at once. Otherwise it starts the ad SDK and lets
 * onResume request configuration, and the allConfigResult observer then builds the fragment and
 * starts the login check. A missing token or a "false" validity answer leads to a box-id lookup
 * and then a login. A valid session or a finished login leads to openApp, unlockConfigGetAll and
 * findUserInfo. The fragment calls back through splashListener to show each rewarded ad and to
 * report completion.
 */
package com.galdania.scroll.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.cssky.adadapter.model.AdEcpmInfo
import com.cssky.splash.data.SplashAdData
import com.cssky.splash.fragment.SplashFragment
import com.galdania.scroll.App
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdIdGenerator
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.Config
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.DeviceIDManager
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.common.utils.getMainHandler
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.model.remote.ad.AdData
import com.galdania.scroll.databinding.ActivitySplashAdsBinding
import com.galdania.scroll.viewmodel.SplashViewModel
import com.galdania.scroll.viewmodel.ads.AdsViewModel

class SplashAdsActivity : BaseActivity<ActivitySplashAdsBinding, SplashViewModel>() {

    private val TAG = "SplashAdsActivity"
    /**
     * Read when the activity is constructed; the configuration result replaces it before that path
     * builds the fragment.
     */
    private var adData: AdData? = AppDataManager.getAdData()
    /**
     * Sent as the login parameter; it stays "0" until a configuration result carries an ad id.
     */
    private var adId: String? = "0"
    /**
     * Gates onResume: while this is false, every resume requests the configuration again.
     */
    private var initAllConfigSuccess = false

    private var splashFragment: SplashFragment? = null

    /**
     * Generated once per activity instance and shared by every rewarded ad shown from this screen.
     */
    private val adGroupId = AdIdGenerator.generateIdForAdGroupId()
    private lateinit var splashListener: SplashFragment.SplashEventListener


    private val adsViewModel by lazy { App.adsViewModel }


    override fun getViewBinding(): ActivitySplashAdsBinding {
        return ActivitySplashAdsBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<SplashViewModel> {
        return SplashViewModel::class.java
    }

    override fun initData() {
        // 设置窗口边距以适应安全区域
        setupWindowInsetsForTopBar()
        initAllConfigSuccess = intent.getBooleanExtra("initAllConfigSuccess", false)
        // This must be assigned before either branch below, because both attach it to the
        // fragment, and reading an unassigned lateinit property throws.
        splashListener = object : SplashFragment.SplashEventListener {
            override fun showReward(hasLookAdNum: Int) {
                showRewardedVideoAd(hasLookAdNum)
            }

            override fun showToast(msg: String) {
                ToastUtil.showMessage(msg)
            }

            // Marks that ads were seen and bumps the stored count, for example from 2 to 3. It
            // then finishes this activity so the back button cannot return to it.
            override fun complete() {
                SpUtil.putBoolean(this@SplashAdsActivity, "FIRST_LOOK_ADS", true)
                val lookCount = SpUtil.getInt(this@SplashAdsActivity, "KEY_USER_LOOK_COUNT", 0)
                SpUtil.putInt(this@SplashAdsActivity, "KEY_USER_LOOK_COUNT", lookCount + 1)
                startActivity(Intent(this@SplashAdsActivity, BeautyGuideActivity::class.java))
                finish()
            }

            override fun jumpUrl() {
            }

            override fun placeholderRes(): Int {
                return R.drawable.ic_splash_bg
            }

            override fun setImg(img: ImageView) {
            }

        }
        // On this branch no fragment is created here; the allConfigResult observer creates it once
        // onResume has loaded the configuration. preLoad is posted to the main handler from the
        // SDK's ready callback.
        if (!initAllConfigSuccess) {
            App.instance.initADSDK {
                LogUtil.d(TAG, "adSdk init success...")
                getMainHandler().post {
                    preLoad()
                }
            }
        } else {
            preLoad()
            // Missing fields fall back to 3 ads and a 500 ms button cooldown, and the minor flag
            // is true only when isMinor is exactly "0".
            splashFragment = SplashFragment.newInstance(SplashAdData(adData?.numberOfAds ?: 3, adData?.imageJson, adData?.progressImageJson, adData?.imageAdCountJson, adData?.titleOfAds, adData?.isMinor == "0", adData?.buttonCooldown ?: 500L, adData?.floatingTrafficDownloadUrl, adData?.floatingTrafficIcon, adData?.adultPromptText),true)
            splashFragment?.setSplashEventListener(splashListener)
            switchFragment(splashFragment!!)
        }

    }

    override fun initObserver() {
        super.initObserver()
        // Setting the flag here stops later resumes from requesting the configuration again.
        viewModel.allConfigResult.observe(this) { data ->
            LogUtil.d(TAG, "systemInfoResult: $data")
            initAllConfigSuccess = true
            data.sys?.ad?.apply {
                Config.setAdConfig(this)
            }
            adData = data.advertisement
            adId = data?.sys?.ad?.id?:"0"
            SpUtil.putInt(this@SplashAdsActivity, "LOOK_ADS", 1)
            splashFragment = SplashFragment.newInstance(SplashAdData(adData?.numberOfAds ?: 3, adData?.imageJson, adData?.progressImageJson, adData?.imageAdCountJson, adData?.titleOfAds, adData?.isMinor == "0", adData?.buttonCooldown ?: 500L, adData?.floatingTrafficDownloadUrl, adData?.floatingTrafficIcon, adData?.adultPromptText),true)
            splashFragment?.setSplashEventListener(splashListener)
            switchFragment(splashFragment!!)
            // An empty or absent token skips validation and goes straight to a fresh login.
            val token = SpUtil.getString(this@SplashAdsActivity, "TOKEN")
            LogUtil.d(TAG, "token present: ${!TextUtils.isEmpty(token)}")
            if (TextUtils.isEmpty(token)) {
                handleLogin()
            } else {
                viewModel.loginValid()
            }
        }
        viewModel.loginValidResult.observe(this) { data ->
            LogUtil.d(TAG, "loginValidResult: $data")
            // Only the exact string "false" forces a new login; any other value is treated as a
            // valid session.
            if (data.equals("false")) {
                handleLogin()
            } else {
                viewModel.openApp()
                viewModel.unlockConfigGetAll()
                viewModel.findUserInfo()
            }
        }
        // Whatever the login returns, the same three follow-up requests are made as for a valid
        // session.
        viewModel.loginResult.observe(this) { data ->
            LogUtil.d(TAG, "loginResult: $data")
            viewModel.openApp()
            viewModel.unlockConfigGetAll()
            viewModel.findUserInfo()
        }
        viewModel.userInfoResult.observe(this) { data ->
            LogUtil.d(TAG, "userInfoResult: $data")
            LogUtil.d(TAG, "isNoRisk : " + App.isNoRisk())
        }
        viewModel.openAppResult.observe(this) { data ->
            LogUtil.d(TAG, "openAppResult: $data")
        }
    }

    private fun handleLogin() {
        loadBoxId {
            // Login runs only for a non-null box id, so the empty id given after a timeout still
            // triggers it, with adId falling back to "0".
            it?.apply { viewModel.login(adId?:"0") }
        }
    }

    /** Hands over the box id once DeviceIDManager has it ("" after its wait runs out). */
    private fun loadBoxId(onBoxId: (String?) -> Unit) =
        DeviceIDManager.getBoxIdAsync(object : DeviceIDManager.SmRiskListence {
            override fun getBoxId(boxId: String) = onBoxId(boxId)
        })

    /**
     * The delegate receives the number of the ad about to play, for example 3 when two have been
     * watched, and the loading dialog to manage.
     */
    private fun showRewardedVideoAd(hasLookAdNum:Int) {
        showLoadingDialog()
        AdShowManager.showRewardAd(
            this@SplashAdsActivity,
            object :
                RewardAdStateDelegate(
                    adsViewModel,
                    AdTrigger.CP_BEAUTY_FIRST_REWARDED.value,
                    adGroupId,
                    true,
                    hasLookAdNum + 1,loadingDialog
                ) {
                // This is set only by a valid reward. Closing the ad early therefore removes the
                // fragment's callback without adding to its count.
                var isComplete = false
                override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                    super.onAdClose(adEcpmInfo, transId)
                    splashFragment?.removeCallback()
                    if (isComplete) {
                        splashFragment?.addNum()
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
            },
            false
        )
    }

    /**
     * The fragment is added rather than replacing anything already in frame_layout.
     */
    private fun switchFragment(targetFragment: Fragment) {
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.frame_layout, targetFragment)
        transaction.commit()
    }

    /**
     * The rewarded ad is preloaded at once and the interstitial 300 ms later on the main handler.
     */
    private fun preLoad() {
        AdShowManager.preRewardAd(this)
        getMainHandler().postDelayed({
            AdShowManager.preIntersAd(this@SplashAdsActivity)
        }, 300)

    }

    /**
     * The configuration request repeats on every resume until a result arrives, and the fragment
     * is refreshed each time.
     */
    override fun onResume() {
        super.onResume()

        LogUtil.d(TAG, "onResume")
        if (!initAllConfigSuccess) {
            viewModel.loadAllConfiguration()
        }
        splashFragment?.updata()
    }

    /**
     * This clears the fragment's callback so it does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        splashFragment?.removeCallback()
    }
}
