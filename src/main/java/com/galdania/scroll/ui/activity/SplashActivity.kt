/*
 * Runs the launch screen: it fetches remote configuration, logs the device in or checks a stored
 * token, loads user info, then either shows a splash ad or moves on. Each LiveData observer in
 * initObserver triggers the next view-model call, so the chain runs config, then login or token
 * check, then openApp, unlock config and user info, then the ad or goMain. A 100 ms timer fills
 * the progress bar and calls goMain after seven seconds unless something stops it first. goMain
 * and openNextScreen share jumped and adData: the first successful goMain picks between
 * SplashAdsActivity and BeautyGuideActivity, and any later call opens BeautyGuideActivity
 * directly.
 */
package com.galdania.scroll.ui.activity

import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.App
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.Config
import com.galdania.scroll.ad.adaction.SplashAdStateDelegate
import com.galdania.scroll.common.DeviceIDManager
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.utils.DeviceUtil
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.NetworkUtil
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.common.utils.mainHandler
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.model.remote.ad.AdData
import com.galdania.scroll.databinding.ActivitySplashBinding
import com.galdania.scroll.viewmodel.SplashViewModel
import com.galdania.scroll.viewmodel.ads.AdsViewModel

class SplashActivity : BaseActivity<ActivitySplashBinding, SplashViewModel>(), View.OnClickListener {
    val TAG = "SplashActivity"
    /**
     * Upper limit in milliseconds for the splash timer; updatePBRunnable compares its running
     * total against it.
     */
    private val TIME_MAX = 7000
    private var adData: AdData? = null
    /**
     * Set by the first goMain that finds a network; after that goMain skips openNextScreen and
     * opens BeautyGuideActivity directly.
     */
    private var jumped = false
    /**
     * Milliseconds counted so far by the timer, in steps of 100.
     */
    private var updatePBTime = 0
    private var initAllConfigSuccess = false
    /**
     * Ad config id sent with login; it stays "0" until configuration arrives and falls back to "0"
     * when the config has no id.
     */
    private var adId: String? = "0"
    private val updatePBRunnable: Runnable = object : Runnable {
        override fun run() {
            updatePBTime += 100
            // Integer division maps 0 to 7000 ms onto 0 to 100 percent, for example 3500 / 70
            // gives 50 and 7000 / 70 gives 100 on the last tick.
            binding.progressBar.progress = updatePBTime / 70
            if (updatePBTime >= TIME_MAX) {
                goMain()
                // Returning without reposting ends the timer once it has handed over to goMain.
                return
            }
            mainHandler.postDelayed(this, 100)
        }
    }
    /**
     * Shared instance taken from App on first use and passed to the splash ad delegate.
     */
    private val adsViewModel: AdsViewModel by lazy {
        App.adsViewModel
    }

    override fun getViewBinding(): ActivitySplashBinding =
        ActivitySplashBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<SplashViewModel>? = SplashViewModel::class.java

    override fun onClick(v: View) {
    }

    override fun initData() {
        viewModel.loadAllConfiguration()
        LogUtil.d(TAG, "initData -> ")
        // The first tick fires 100 ms after start, while the config request is still running.
        mainHandler.postDelayed(updatePBRunnable, 100)
    }
    private fun startLogin() {
        // The box id from the callback is not used; the callback only marks when login may begin.
        DeviceIDManager.getBoxIdAsync(object : DeviceIDManager.SmRiskListence {
            override fun getBoxId(boxId: String) {
                handleLogin()
            }
        })
    }

    override fun initObserver() {
        super.initObserver()
        // Start of the chain: ad config and adData are stored here, before goMain reads them, and
        // then the flow branches on the stored token.
        viewModel.allConfigResult.observe(this) {
            LogUtil.d(TAG, "systemInfoResult: $it")
            initAllConfigSuccess = true
            it.sys?.ad?.let { adEntity -> Config.setAdConfig(adEntity) }
            App.instance.initADSDK {
                LogUtil.d(TAG, "adSdk init success...")
            }

            adData = it.advertisement
            adId = it?.sys?.ad?.id ?: "0"
            SpUtil.putInt(this, "LOOK_ADS", 1)

            // The logo is hidden only from the image-load callback, so with no openScreenImage it
            // stays visible.
            it.advertisement?.openScreenImage?.let { openScreenImage ->
                GlideUtil.loadImage(this, openScreenImage, binding.loadImg) {
                    binding.logo.visibility = View.GONE
                }
            }

            val token = SpUtil.getString(this, "TOKEN")
            LogUtil.d(TAG, "token: $token")
            // An empty or missing token means a fresh login; otherwise the server is asked whether
            // the stored token is still valid.
            if (TextUtils.isEmpty(token)) {
                startLogin()
            } else {
                viewModel.loginValid()
            }
        }

        viewModel.loginValidResult.observe(this) {
            LogUtil.d(TAG, "loginValidResult: $it")
            // A rejected token is cleared before logging in again, while a valid one leads to the
            // same follow-up requests as a new login.
            if (!it.valid) {
                viewModel.clearToken()
                startLogin()
            } else {
                viewModel.openApp()
                viewModel.unlockConfigGetAll()
                viewModel.findUserInfo()

                if (it.isInitUmid) {
                    try {
                        DeviceIDManager.initUMConfigure()
                    } catch (ex: Exception) {
                        LogUtil.e(TAG, "initUMConfigure error: ${ex.message}")
                    }
                }
            }
        }

        // After a fresh login, first open is marked done and the same follow-up requests run as on
        // the valid-token path.
        viewModel.loginResult.observe(this) {
            LogUtil.d(TAG, "loginResult: $it")
            com.galdania.scroll.common.utils.SpUtil.putBoolean(this, "KEY_FIRST_OPEN", false)
            viewModel.openApp()
            viewModel.unlockConfigGetAll()
            viewModel.findUserInfo()

            if (it.umInit) {
                try {
                    DeviceIDManager.initUMConfigure()
                } catch (ex: Exception) {
                    // ignore
                }
            }

            // 保存渠道信息到全局缓存
            if (it != null) {
                if (!it.channelId.isNullOrEmpty()) {
                    com.galdania.scroll.common.utils.SpUtil.putString(this, "KEY_CHANNEL", it.channelId)
                    LogUtil.d(TAG, "channel saved: ${it.channelId}")
                }
                if (!it.subChannelId.isNullOrEmpty()) {
                    com.galdania.scroll.common.utils.SpUtil.putString(this, "KEY_SUB_CHANNEL_ID", it.subChannelId)
                    LogUtil.d(TAG, "subChannelId saved: ${it.subChannelId}")
                }
            }
        }

        // End of the request chain: only non-risk users see the splash ad, and everyone else goes
        // straight to goMain.
        viewModel.userInfoResult.observe(this) {
            LogUtil.d(TAG, "userInfoResult: $it")

            LogUtil.d(TAG, "isNoRisk : ${App.isNoRisk()}")
            if (App.isNoRisk()) {
                showSplashAd()
            } else {
                goMain()
            }
        }

        // These results are only logged; the chain does not wait on them.
        viewModel.unlockConfigGetAllResult.observe(this) {
            LogUtil.d(TAG, "unlockConfigGetAllResult: $it")
        }

        viewModel.openAppResult.observe(this) {
            LogUtil.d(TAG, "openAppResult: $it")
        }

        viewModel.errorState.observe(this) {
            LogUtil.d(TAG, "errorState: $it")
        }

    }

    /**
     * Picks a login source: 0 when an OAID is found, 1 when it falls back to a UMID that passes
     * isValidIdentity, and 2 when the UMID is invalid or cannot be read.
     */
    private fun handleLogin() {
        DeviceIDManager.getOaidAsync(object : DeviceIDManager.OaidListener {
            override fun onSuccess(oaid: String) {
                LogUtil.d(TAG, "getOaidAsync: $oaid")
                triggerLogin(0)
            }

            override fun onError(errorMsg: String) {
                LogUtil.d(TAG, "getOaidAsync: $errorMsg")
                // 降级到友盟UMID
                DeviceIDManager.initUMConfigure()
                DeviceIDManager.getUmidAsync(object : DeviceIDManager.UmidListener {
                    override fun onSuccess(umid: String) {
                        LogUtil.d(TAG, "getUmidAsync: $umid")
                        if (DeviceUtil.isValidIdentity(umid)) {
                            triggerLogin(1)
                        } else {
                            triggerLogin(2)
                        }
                    }

                    override fun onError(errorMsg: String) {
                        LogUtil.d(TAG, "getUmidAsync: $errorMsg")
                        triggerLogin(2)
                    }
                })
            }
        })
    }

    /**
     * The three ids are read only to log whether each is present, and loginType is only logged;
     * the request itself carries just adId.
     */
    fun triggerLogin(loginType: Int) {
        val oaid = DeviceIDManager.getOaid() ?: ""
        val umid = DeviceIDManager.umid ?: ""
        val boxId = DeviceIDManager.getBoxId() ?: ""
        LogUtil.d(TAG, "triggerLogin source=$loginType oaid=${oaid.isNotEmpty()} umid=${umid.isNotEmpty()} boxId=${boxId.isNotEmpty()}")
        viewModel.login(this.adId ?: "0")
    }

    private fun goMain() {

        LogUtil.d(TAG, "goMain -> ")

        // Stops the timer so it cannot call goMain again; only the network check below reposts it.
        binding.progressBar.progress = 100
        mainHandler.removeCallbacks(updatePBRunnable)

        // With no network it returns before setting jumped, and the timer calls again a second
        // later, so the splash moves on once the network is back.
        if (!NetworkUtil.isNetworkAvailable(applicationContext)) {
            ToastUtil.showMessage("网络未连接")
            mainHandler.postDelayed(updatePBRunnable, 1000)
            return
        }
        if (!jumped) {
            jumped = true

            // 防止广告为空，导致一直无法进入
            if (null == adData) {
                // A default with statusType "3" lets openNextScreen take its front-ad branch when
                // config gave no ad data.
                adData = AdData()
                // numberOfAds is not read anywhere in this class.
                adData!!.numberOfAds = 3
                adData!!.statusType = "3"
            }

            openNextScreen()

        } else {
            // Reached on a later goMain call, for example from an ad callback or the reposted
            // timer, after openNextScreen has already run.
            startActivity(Intent(this, BeautyGuideActivity::class.java))
            finish()
        }
    }

    private fun showSplashAd() {
        LogUtil.d(TAG, "showSplashAd")
        // Each callback calls its super first so SplashAdStateDelegate still records the event;
        // failures to load or show go to goMain, and so does closing a shown ad.
        AdShowManager.showSplashAd(this, binding.openAds, object :
            SplashAdStateDelegate(adsViewModel, AdTrigger.CP_BEAUTY_LOAD_SPLASH.value) {


            override fun onLoadSuccess(adEcpmInfo: AdEcpmInfo?) {
                super.onLoadSuccess(adEcpmInfo)
                adEcpmInfo ?: return
                LogUtil.d(TAG, "loadSuccess: $adEcpmInfo")
            }


            override fun onLoadFail(errMsg: String) {
                super.onLoadFail(errMsg)
                LogUtil.d(TAG, "loadFail")
                // A reward ad is preloaded even though the splash ad failed.
                AdShowManager.preRewardAd(this@SplashActivity)
                goMain()
            }


            override fun onShowSuccess(adEcpmInfo: AdEcpmInfo?) {
                super.onShowSuccess(adEcpmInfo)
                // Stops the seven-second timer so it cannot cut the ad short; from here only a
                // close or a failure moves the screen on.
                mainHandler.removeCallbacks(updatePBRunnable)
                AdShowManager.preRewardAd(this@SplashActivity)
                adEcpmInfo ?: return
                LogUtil.d(TAG, "showSuccess: $adEcpmInfo")
                // Progress bar and logo are hidden only when ad info came back, so the ad is not
                // covered.
                binding.progressBar.visibility = View.GONE
                binding.logo.visibility = View.GONE
            }

            override fun onShowFail(errMsg: String) {
                super.onShowFail(errMsg)
                LogUtil.d(TAG, "showFail: $errMsg")
                goMain()
            }

            override fun onAdClick(adEcpmInfo: AdEcpmInfo?) {
                super.onAdClick(adEcpmInfo)
                adEcpmInfo ?: return
                LogUtil.d(TAG, "clickAd")

            }

            override fun onAdClose(closeType: Int, adEcpmInfo: AdEcpmInfo?) {
                super.onAdClose(closeType, adEcpmInfo)
                adEcpmInfo ?: return
                // 关闭看完广告结束页面
                goMain()
            }
        })

    }


    /**
     * When reached from goMain, adData has just been set, so every path here finishes the splash;
     * isFirst is read only for the log, and the choice rests on risk status, the front-ad setting
     * and VIP.
     */
    private fun openNextScreen() {
        if (null != adData) {
            // SplashAdsActivity is used only for statusType "3" and non-risk, non-VIP users with
            // the front ad enabled.
            if (adData!!.statusType == "3") {
                val isNoRisk = App.isNoRisk()
                val isFirst = SpUtil.getBoolean(this, "FIRST_LOOK_ADS", false)
                val isShowAd = AppDataManager.isShowFrontAd(false)
                LogUtil.d(
                    TAG,
                    "isNoRisk: $isNoRisk ,isFirst: $isFirst,isShowAd: $isShowAd"
                )
                if (isNoRisk && isShowAd && !App.isVIP) {
                    val intent = Intent(this, SplashAdsActivity::class.java)
                    // Tells SplashAdsActivity whether the config observer has run before this
                    // point.
                    intent.putExtra("initAllConfigSuccess", initAllConfigSuccess)
                    startActivity(intent)
                } else {
                    startActivity(Intent(this, BeautyGuideActivity::class.java))
                }
                finish()
            } else {
                startActivity(Intent(this, BeautyGuideActivity::class.java))
                finish()
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending tick so the runnable cannot call goMain or touch binding after the
        // activity is destroyed.
        mainHandler.removeCallbacks(updatePBRunnable)
    }

}
