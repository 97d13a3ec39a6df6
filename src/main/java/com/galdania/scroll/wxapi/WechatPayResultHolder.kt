/*
 * Shares the latest WeChat payment code and the app ID that started the payment across the
 * process.
 */
package com.galdania.scroll.wxapi

import androidx.lifecycle.MutableLiveData

/**
 * 微信支付结果持有者
 */
object WechatPayResultHolder {
    val result = MutableLiveData<Int?>()

    /** 发起支付时使用的 AppID */
    @Volatile
    var payAppId: String? = null

    fun reset() {
        // setValue requires the main thread; payAppId is volatile so other threads see it cleared.
        result.value = null
        payAppId = null
    }
}
