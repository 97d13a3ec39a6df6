package com.galdania.scroll.manage

import androidx.lifecycle.MutableLiveData

/**
 * 礼物支付结果桥接器。
 * 通过单例传递支付结果。
 * 处理结果后调用 [reset] 避免重复消费。
 */
object GiftPayResultHolder {

    /** null = 无待处理结果，true = 支付成功，false = 支付失败 */
    val result: MutableLiveData<Boolean?> = MutableLiveData()

    /**
     * Sets the value to null, so observers see that no result is pending.
     */
    fun reset() { result.value = null }
}
