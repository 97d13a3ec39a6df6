/*
 * Installs one shared crash handler through getInstance and init. init keeps the application
 * context and the handler that was installed before. On a crash, collect builds a CrashInfo, the
 * callback set by setCrashReportCallback gets it if one is set, and the crash then goes to the
 * earlier handler. The callback can be set before or after init.
 */
package com.galdania.scroll.common.utils

import android.content.Context
import android.os.Build
import com.google.gson.Gson

/**
 * Catches uncaught exceptions, hands a CrashInfo to the report callback, then passes the crash on
 * to the handler that was installed before.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    class CrashInfo(
        val exceptionName: String,
        val message: String?,
        val stackTrace: String,
        val threadName: String,
        val time: Long,
        val appInfo: Map<String, Any?>
    ) {
        /**
         * Gson serializes every field of this object, including the appInfo map.
         */
        fun toJsonString(): String = Gson().toJson(this)
    }

    private var context: Context? = null
    private var previous: Thread.UncaughtExceptionHandler? = null
    private var callback: ((CrashInfo) -> Unit)? = null

    fun init(context: Context) {
        this.context = context.applicationContext
        // The takeIf check stops a second init from recording this handler as its own predecessor,
        // which would make it call itself without end.
        previous = Thread.getDefaultUncaughtExceptionHandler().takeIf { it !== this }
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    fun setCrashReportCallback(callback: (CrashInfo) -> Unit) {
        this.callback = callback
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            // A failure inside the report is only logged, so the earlier handler still gets the
            // crash.
            callback?.invoke(collect(thread, throwable))
        } catch (e: Exception) {
            LogUtil.e("CrashHandler", "report failed: ${e.message}")
        }
        previous?.uncaughtException(thread, throwable)
    }

    fun collect(thread: Thread, throwable: Throwable): CrashInfo {
        // These version values stay in place when there is no context or the package lookup fails.
        val appInfo = mutableMapOf<String, Any?>(
            "versionCode" to "1",
            "versionName" to "1.0.0",
            "deviceModel" to Build.MODEL,
            "sdkInt" to Build.VERSION.SDK_INT
        )
        context?.let { ctx ->
            runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }.getOrNull()?.let {
                // The version code from the package info is stored as a string, matching the type
                // of the default value.
                appInfo["versionCode"] = it.longVersionCode.toString()
                appInfo["versionName"] = it.versionName
            }
        }
        return CrashInfo(
            throwable.javaClass.name, throwable.message, throwable.stackTraceToString(),
            thread.name, System.currentTimeMillis(), appInfo
        )
    }

    companion object {
        /**
         * The lazy delegate creates the single instance on first use.
         */
        private val handler by lazy { CrashHandler() }
        fun getInstance(): CrashHandler = handler
    }
}
