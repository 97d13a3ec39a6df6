package com.galdania.scroll.model

import com.galdania.scroll.data.model.remote.ad.AdData
import com.galdania.scroll.data.model.remote.system.AD

/**
 * The answer of system/config: the ad SDK block ([ad]) and the front-ad / splash block
 * ([advertisement]). Either may be missing.
 */
data class SystemInfoData(
    val ad: AD? = null,
    val advertisement: AdData? = null
)
