package com.galdania.scroll.common

/** The note shown while a rewarded ad is fetched; dismissed when the ad's outcome arrives. */
object AdEntryBanner {
    fun show(resId: Int) = ToastUtil.showShort(resId)

    fun dismiss() = ToastUtil.cancel()
}
