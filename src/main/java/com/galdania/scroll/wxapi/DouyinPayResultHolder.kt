/*
 * Process-wide LiveData for the latest Douyin payment code, published by the callback activity.
 */
package com.galdania.scroll.wxapi

import androidx.lifecycle.MutableLiveData

/**
 * 抖音支付结果持有者，结果由 [DYPayEntryBaseActivity] 发布。
 */
object DouyinPayResultHolder {
    val result = MutableLiveData<Int?>()

    fun reset() {
        // Uses setValue, so reset must run on the main thread.
        result.value = null
    }
}
