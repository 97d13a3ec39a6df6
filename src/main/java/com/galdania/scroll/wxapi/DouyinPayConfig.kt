/*
 * Decides whether the Douyin app ID string resource holds a usable value. The Context overload
 * reads the resource and delegates to the string check, which rejects null, blank, placeholder or
 * too-short IDs.
 */
package com.galdania.scroll.wxapi

import android.content.Context
import com.galdania.scroll.R

/**
 * 抖音开放平台支付配置校验
 */
object DouyinPayConfig {
    private const val PLACEHOLDER_APP_ID = "tt8888888888888888"

    fun getAppId(context: Context): String {
        return context.getString(R.string.douyin_app_id)
    }

    fun isConfigured(context: Context): Boolean {
        return isConfigured(getAppId(context))
    }

    fun isConfigured(appId: String?): Boolean {
        if (appId.isNullOrBlank()) return false
        if (appId.equals(PLACEHOLDER_APP_ID, ignoreCase = true)) return false
        // For example, "tt" is rejected, while "tt1" passes.
        if (appId.length <= 2) return false
        return true
    }
}
