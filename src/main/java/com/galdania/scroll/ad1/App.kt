/*
 * Holds process-wide state for the ad code: the Application set by attach, the last resumed
 * Activity, several volatile flags and one lazily built AdsViewModel. Getters that need a Context
 * go through requireApplication and throw IllegalStateException before attach. initADSDK instead
 * logs the missing attach and still runs its callback. The channel and sub-channel getters read
 * SharedPreferences on every call and fall back to string resources.
 */
package com.galdania.scroll.ad1

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdSdkBootstrap
import com.galdania.scroll.viewmodel.ads.AdsViewModel
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.SpUtil

/**
 * ad1 的 Application Holder。
 *
 * - attach() 由 `GameAssistApplication.onCreate` 调用
 * - [currentActivity] 由 [notifyActivityResumed] 更新，供需要 Activity 的广告展示使用
 */
@SuppressLint("StaticFieldLeak")
object App {

    private const val TAG = "AdApp"

    /**
     * Built on first access of adsViewModel, and every later access returns the same instance.
     */
    private val viewModelHolder: AdsViewModel by lazy { AdsViewModel() }

    @Volatile
    private var application: Application? = null

    /**
     * Volatile makes a write visible to other threads, but nothing here locks, so two writers
     * simply race and the last one wins.
     */
    @Volatile
    var currentActivity: Activity? = null
        /**
         * Writes go only through notifyActivityResumed.
         */
        private set

    @Volatile
    var adId: Int = 0

    @Volatile
    var memberStatus: Int = 0

    @Volatile
    var canStartIntersTimer: Boolean = false

    fun attach(application: Application) {
        this.application = application
    }

    /**
     * True once attach has run; nothing here resets it.
     */
    val isAttached: Boolean get() = application != null

    /** Application 的 applicationContext，未 attach 时抛出异常。 */
    fun getApplicationContext(): Context = requireApplication().applicationContext

    /** 应用包名。 */
    val packageName: String get() = requireApplication().packageName

    /** 应用渠道号，从 SP 中取，没有则用 R.string.channel。 */
    val channel: String
        get() {
            val saved = SpUtil.getString(getApplicationContext(), "KEY_CHANNEL", null)
            // A saved empty string counts as missing, so "" falls back to R.string.channel just as
            // null does.
            return if (saved.isNullOrEmpty()) getApplicationContext().getString(R.string.channel) else saved
        }

    /** 应用渠道子号，从 SP 中取，没有则用 R.string.sub_channel_id。 */
    val subChannelId: String
        get() {
            val saved = SpUtil.getString(getApplicationContext(), "KEY_SUB_CHANNEL_ID", null)
            return if (saved.isNullOrEmpty()) getApplicationContext().getString(R.string.sub_channel_id) else saved
        }

    val adsViewModel: AdsViewModel get() = viewModelHolder

    /**
     * Returns the object itself, so every caller shares the same state.
     */
    fun getInstance(): App = this

    /**
     * Fixed at true; nothing changes it.
     */
    val isNoRisk: Boolean get() = true

    /**
     * Passing null clears the field; IntersTimer hands this value to AdShowManager.showIntersAd.
     */
    fun notifyActivityResumed(activity: Activity?) {
        currentActivity = activity
    }

    private fun requireApplication(): Application {
        return application
            ?: throw IllegalStateException(
                "ad1.App 尚未 attach，请确认 GameAssistApplication.onCreate() 调用了 App.attach(this)"
            )
    }

    /**
     * 启动广告 SDK 后立即回调 [callback]；尚未 attach 时只记录错误并回调。
     */
    fun initADSDK(callback: () -> Unit) {
        LogUtil.d(TAG, "initADSDK ->")
        val ctx = application?.applicationContext
        // Without a context the SDK is not started, but the callback still runs once, so callers
        // never wait forever.
        if (ctx == null) {
            LogUtil.e(TAG, "initADSDK 失败：App 尚未 attach（检查 GameAssistApplication.onCreate）")
            callback()
            return
        }
        AdSdkBootstrap.start(ctx)
        callback()
    }
}
