/*
 * Serves as the process-wide application object. In onCreate it sets up crash reporting, process
 * and activity lifecycle tracking, device ID collection, analytics pre-init, a per-process WebView
 * data directory and background font loading. Activity callbacks keep a record of the activity on
 * screen. Process foreground and background events use that activity to time and show
 * interstitials and to start the keep-alive service. The companion gives static access to the
 * instance, to view models held in the app-wide store, and to user, VIP and channel values, so
 * `instance` must be assigned in onCreate before any of them is read.
 */
package com.galdania.scroll

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Bundle
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.cssky.adadapter.AdManager
import com.cssky.adadapter.config.AdConfig
import com.cssky.adadapter.config.AdPlatformType
import com.cssky.adadapter.config.PlacementID
import com.cssky.adadapter.listener.AdSdkInitCallback
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.umeng.commonsdk.UMConfigure
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad1.Config
import com.galdania.scroll.ad.IntersTimer
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.common.DeviceIDManager
import com.galdania.scroll.common.utils.CrashHandler
import com.galdania.scroll.common.utils.FontManager
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.data.model.remote.user.UserInfoData
import com.galdania.scroll.data.repository.SystemRepository
import com.galdania.scroll.manage.NewUserGiftManage
import com.galdania.scroll.service.KeepAliveService
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.viewmodel.home.HomeViewModel
import com.galdania.scroll.viewmodel.login.LoginViewModel
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking


/**
 * Implementing ViewModelStoreOwner lets `ViewModelProvider(this)` return view models tied to the
 * process rather than to any one screen. As a DefaultLifecycleObserver it receives process-level
 * callbacks once it is added to ProcessLifecycleOwner in onCreate.
 */
class App : Application(), ViewModelStoreOwner, DefaultLifecycleObserver {
    companion object {
        /**
         * Assigned only in onCreate; reading it or any companion getter that uses it before then
         * throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set
        /**
         * Set to true only inside onAdInitSuccess and never reset in this class.
         */
        var initAdSdkSuccess: Boolean = false
        /**
         * Read on every return to the foreground; IntersTimer starts only while this is true.
         */
        var canStartIntersTimer: Boolean = false

        /**
         * Forwards to the private field, which is null from an activity's pause until the next
         * activity starts.
         */
        val currentActivity: Activity? get() = instance.currentActivity

        var userInfo: UserInfoData = UserInfoData()
            private set

        /**
         * Worked out again on every read, so it turns false once the expiry passes, even if
         * userInfo is never refreshed. A null expireTime, a value that fails to parse, or a time
         * not later than now all give false.
         */
        val isVIP: Boolean get() {
            userInfo.expireTime?.also {

                try {
                    // The text must match this exact layout; a value written with a `T` separator
                    // or without seconds throws, the exception is swallowed, and the user counts
                    // as not VIP.
                    val dateTime = LocalDateTime.parse(it, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    val currentTime = LocalDateTime.now()
                    if (currentTime.isBefore(dateTime)) return true
                } catch (e: Exception) {
                }

            }
            return false
        }
        
        /**
         * A missing RISK_STATUS falls back to "0" and counts as no risk; any other stored value
         * gives false.
         */
        fun isNoRisk(): Boolean {
            return SpUtil.getString(instance.applicationContext, "RISK_STATUS", "0") == "0"
        }

        val adsViewModel: AdsViewModel
            get() = instance.adsViewModel

        val loginViewModel: LoginViewModel
            get() = instance.loginViewModel

        /**
         * A stored KEY_CHANNEL wins unless it is null or empty, in which case the value built into
         * the string resources is used.
         */
        val channel: String
            get() = SpUtil.getString(instance.applicationContext, "KEY_CHANNEL", null).let { if (it.isNullOrEmpty()) instance.resources.getString(R.string.channel) else it }

        val subChannelId: String
            get() = SpUtil.getString(instance.applicationContext, "KEY_SUB_CHANNEL_ID", null).let { if (it.isNullOrEmpty()) instance.resources.getString(R.string.sub_channel_id) else it }


    }

    /**
     * Separate from the companion property of the same name, which reads this field through
     * `instance`.
     */
    private var currentActivity: Activity? = null
    /**
     * Nothing here clears this store, so view models created from it last for the whole process.
     */
    private val appViewModelStore = ViewModelStore()

    /**
     * Lazy, so the view model is created on first access and then cached in appViewModelStore.
     */
    private val adsViewModel: AdsViewModel by lazy {
        ViewModelProvider(this)[AdsViewModel::class.java]
    }

    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this)[LoginViewModel::class.java]
    }

    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(this)[HomeViewModel::class.java]
    }

    override val viewModelStore: ViewModelStore
        get() = appViewModelStore
    var recordsId: String = ""

    private fun registerActivityLifecycle() {
        registerActivityLifecycleCallbacks(object: ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            // Recorded at start as well: ProcessLifecycleOwner's onStart comes before any resume,
            // and its return-to-foreground interstitial needs the activity.
            override fun onActivityStarted(activity: Activity) {
                currentActivity = activity
            }
            // Resume also records the activity, then passes it to the ad module and to the
            // new-user gift logic.
            override fun onActivityResumed(activity: Activity) {
                LogUtil.d("onActivityResumed -> ${activity.localClassName}")
                currentActivity = activity
                com.galdania.scroll.ad1.App.notifyActivityResumed(activity)

                NewUserGiftManage.onActivityResumed(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                if (currentActivity == activity) currentActivity = null
            }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            // The identity check stops a late destroy of an old activity from clearing the record
            // of the newer one that has already started.
            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity == activity) currentActivity = null
            }

        })
    }

    private fun initCrashHandler() {
        // One repository is created here and reused by every crash report through the closure.
        val repository = SystemRepository()
        // 设置崩溃上报回调
        CrashHandler.getInstance().apply {
            init(this@App)
            
            setCrashReportCallback { crashInfo ->
                LogUtil.e("CrashHandler", "捕获到异常: ${crashInfo.exceptionName}")
                LogUtil.e("CrashHandler", crashInfo.stackTrace)
                // A missing versionCode entry is reported as "unknown".
                val versionCode = (crashInfo.appInfo["versionCode"] as String?) ?: "unknown"
                
                // 尝试上传日志到服务器
                runBlocking {
                    // Inside runBlocking, the callback does not return until the upload completes
                    // or throws, and any failure is only logged.
                    try {
                        repository.uploadUserErrorLogs(
                            crashInfo.toJsonString(),
                            versionCode,
                            "error"
                        )
                    } catch (e: Exception) {
                        LogUtil.e("CrashHandler", "Failed to upload crash logs: ${e.message}")
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super<Application>.onCreate()
        // Assigned first because later steps, such as reading `channel` for UMConfigure, go
        // through the companion and need `instance`.
        instance = this
        com.galdania.scroll.ad1.App.attach(this)
        LogUtil.d("App", "start -> ${System.currentTimeMillis()}")


        initCrashHandler()

        // From here on, onStart and onStop below fire when the whole app enters or leaves the
        // foreground, not for each activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        registerActivityLifecycle()

        //获取OAID
        DeviceIdentifier.register(this)
        DeviceIDManager.startCollectDeviceId()

        UMConfigure.preInit(this, resources.getString(R.string.um_appkey), channel)

        // 设置 WebView 多进程支持
        val processName = Application.getProcessName()
        // Each secondary process gets its own WebView data directory named after the process,
        // while the main process keeps the default. The suffix has to be set before that process
        // uses any WebView.
        if (packageName != processName) {
            WebView.setDataDirectorySuffix(processName)
        }

        // 在后台线程预加载字体
        Thread {
            // Runs on a plain thread so font loading does not hold up application start.
            FontManager.preload(applicationContext)
        }.start()

    }

    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        // The order is: start the timer if allowed, notify the gift manager, show the return
        // interstitial with the activity recorded at start, passing the VIP flag, then make sure
        // the keep-alive service is running.
        LogUtil.d( "App", "应用进入前台")

        //计时展示插屏
        if(canStartIntersTimer) IntersTimer.start()

        NewUserGiftManage.onAppForeground(this)

        //返回前台 展示插屏
        AdShowManager.showIntersAd(
            currentActivity, object : IntersAdStateDelegate(
                adsViewModel, AdTrigger.AI_GROUND_RETURN_SHOW_INTERS.value
            ) {}, isVIP)

        //开启前台服务
        val isServiceRunning = try {
            val manager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
            // The `== true` turns a null manager or list into false. Any exception also counts as
            // not running, so a start is attempted.
            manager?.getRunningServices(Integer.MAX_VALUE)?.any { it.service.className == KeepAliveService::class.java.name } == true
        } catch (e: Exception) {
            false
        }
        if (isServiceRunning) {
            LogUtil.d("KeepAliveService", "服务已在运行，跳过启动")
        } else KeepAliveService.start(this)
        
    }

    override fun onResume(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
        LogUtil.d( "App", "应用进入后台")
        // Cancelling here keeps the interstitial timer running only while the app is in the
        // foreground.
        IntersTimer.cancel()

        NewUserGiftManage.onAppBackground()

    }

    override fun onDestroy(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onDestroy(owner)
    }

    /**
     * The callback runs only on success. If init fails or throws, it is never called and
     * initAdSdkSuccess stays false, so callers that wait on it do not go on.
     */
    fun initADSDK(callback: () -> Unit) {
        LogUtil.d("ADSDK init", "initADSDK -> ${System.currentTimeMillis()}")
        //----------TAKUADSDK 初始化-----------
        val platformType: AdPlatformType = AdPlatformType.TAKU
        // Every ID and key is read from Config, one for each ad format.
        val placementID = PlacementID(
            appId = Config.appId,
            appKey = Config.appKey,
            adId = Config.rewardPlacementID,
            interstitalAdPlacementId = Config.insertAdId,
            nativeAdPlacementId = Config.feedPlacementID,
            bannerAdPlacementId = Config.bannerAdId,

            splashAdPlacementId = Config.splashAdId,
            csjSplashAdPlacementId = Config.csjSplashAdId
        )
        val config = AdConfig(platformType, placementID)

        // This catch covers only exceptions thrown during the init call itself; failures reported
        // later through onAdInitFail are just logged.
        try {
            AdManager.init(this, platformType, config, object : AdSdkInitCallback {
                override fun onAdInitSuccess() {
                    LogUtil.d("ADSDK", "init success  ${System.currentTimeMillis()}")
                    initAdSdkSuccess = true
                    callback()
                }

                override fun onAdInitFail(errorCode: Int, errorMsg: String) {
                    LogUtil.d("ADSDK", "init error($errorCode): $errorMsg  ${System.currentTimeMillis()}")
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.d("ADSDK", "init exception: ${e.message}  ${System.currentTimeMillis()}")
        }
    }

    /**
     * This is the way code outside the companion replaces the user, since the companion property
     * has a private setter. isVIP reads the new value on its next access.
     */
    fun setUserInfo(userInfo: UserInfoData) {
        App.userInfo = userInfo
    }
}
