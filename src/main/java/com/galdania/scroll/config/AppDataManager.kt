package com.galdania.scroll.config

import com.galdania.scroll.data.model.remote.ad.AdData
import com.galdania.scroll.model.SystemInfoData

/**
 * The configuration loaded from the backend at launch, shared for the whole process.
 */
object AppDataManager {
    private var systemInfoData: SystemInfoData? = null
    private var adData: AdData? = null

    fun getSystemInfoData(): SystemInfoData? = systemInfoData

    fun setSystemInfoData(data: SystemInfoData?) {
        systemInfoData = data
    }

    fun getAdData(): AdData? = adData

    fun setAdData(data: AdData?) {
        adData = data
    }

    /** The front ads run when the loaded ad block asks for ads; [default] when nothing is loaded. */
    fun isShowFrontAd(default: Boolean): Boolean = adData?.numberOfAds?.let { it > 0 } ?: default
}
