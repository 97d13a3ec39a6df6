/*
 * Decides whether the WeChat app ID resource is usable. It applies the same null, blank and
 * placeholder checks as the Douyin variant and also requires a "wx" prefix.
 */
package com.galdania.scroll.wxapi

import android.content.Context
import com.galdania.scroll.R

/**
 * 微信支付配置校验
 */
object WXPayConfig {
    private const val PLACEHOLDER_APP_ID = "wx8888888888888888"

    fun getAppId(context: Context): String {
        return context.getString(R.string.wechat_app_id)
    }

    fun isConfigured(context: Context): Boolean {
        return isConfigured(getAppId(context))
    }

    fun isConfigured(appId: String?): Boolean {
        if (appId.isNullOrBlank()) return false
        if (appId.equals(PLACEHOLDER_APP_ID, ignoreCase = true)) return false
        // For example, "tt123" fails the prefix check, "wx" fails the length check, and "wx1"
        // passes.
        if (!appId.startsWith("wx") || appId.length <= 2) return false
        return true
    }
}
