/*
 * Adds the shared request headers to an OkHttp Request.Builder and returns the same builder for
 * chaining. Values come from the saved token, device IDs, App channel fields, string resources and
 * cached system config. addHeader appends rather than replaces, so running this twice on one
 * builder sends every header twice.
 */
package com.galdania.scroll.data.api.config

import android.os.Build
import android.provider.Settings
import com.galdania.scroll.R
import com.galdania.scroll.ad1.App
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.common.DeviceIDManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import okhttp3.Request

/**
 * OkHttp 公共请求头：token、渠道、设备与应用信息等。
 */
object CommonHeaders {

    /**
     * URLEncoder.encode with a charset name declares this exception, though Java always supports
     * UTF-8.
     */
    @Throws(UnsupportedEncodingException::class)
    fun applyTo(builder: Request.Builder): Request.Builder {
        val context = App.getApplicationContext()

        val oaid = DeviceIDManager.getOaid()

        val token = SpUtil.getString(context, "TOKEN")
        // With no saved token, or an empty one, the request goes out without satoken.
        if (token != null && token.isNotEmpty()) {
            builder.addHeader("satoken", token)
        }
        val androidId = readAndroidId()
        builder.addHeader("Content-Type", "application/json;charset=UTF-8")
        builder.addHeader("subChannelId", App.subChannelId)
        // OkHttp rejects non-ASCII header values, so the app name is URL-encoded to fit.
        builder.addHeader(
            "appName",
            URLEncoder.encode(context.getString(R.string.app_name), "UTF-8")
        )
        builder.addHeader("channel", App.channel)
        // imei 与 deviceId 均发送 ANDROID_ID
        builder.addHeader("imei", androidId)
        // A missing oaid or boxid is sent as an empty string.
        builder.addHeader("oaid", oaid ?: "")
        builder.addHeader("umid", "")
        builder.addHeader("boxid", DeviceIDManager.getBoxId() ?: "")
        builder.addHeader("product_id", context.getString(R.string.product_id))
        // 无广告配置时发送 "0"
        val adId = AppDataManager.getSystemInfoData()?.ad?.id ?: "0"
        builder.addHeader("adId", adId)
        builder.addHeader("appPackageName", App.packageName)
        builder.addHeader("deviceId", androidId)
        builder.addHeader("deviceBrand", Build.MANUFACTURER)
        builder.addHeader("deviceModel", Build.MODEL)
        // Version headers are fixed values, not read from the installed package.
        builder.addHeader("versionCode", "1")
        builder.addHeader("versionName", "1.0.0")
        return builder
    }

    private fun readAndroidId(): String {
        val context = App.getApplicationContext()
        val res =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // If ANDROID_ID is unavailable, both imei and deviceId go out empty.
        return res ?: ""
    }
}
