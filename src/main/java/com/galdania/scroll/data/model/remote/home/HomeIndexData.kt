package com.galdania.scroll.data.model.remote.home

/** One page of home/index: the apps listed on the home screen. */
data class HomeIndexData(
    val records: List<HomeAppItem> = emptyList(),
    val total: Long = 0
)

/** A home entry; [script] is the backend tune script, null when the app has none. */
data class HomeAppItem(
    val id: Long = 0,
    val name: String? = null,
    val iconUrl: String? = null,
    val script: String? = null
)
