package com.galdania.scroll.data.model.remote.system

/**
 * One unlock rule from system/unlockConfig/getAll: the feature [code] and how many rewarded ads
 * ([adNum]) unlock it.
 */
data class UnlockConfigData(
    val id: Long = 0,
    val code: String? = null,
    val name: String? = null,
    val adNum: Int = 0
)
