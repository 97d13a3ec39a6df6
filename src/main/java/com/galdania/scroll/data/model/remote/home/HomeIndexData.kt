package com.galdania.scroll.data.model.remote.home

/** One page of home/index: the banner on top of the home screen and a page of its apps. */
data class HomeIndexData(
    val records: List<HomeAppItem> = emptyList(),
    val total: Long = 0,
    val banner: HomeBanner? = null
)

/** The search banner on top of the home list. */
data class HomeBanner(
    val title: String? = null,
    val imageUrl: String? = null
)

/** A home entry; [script] is the backend tune script, null when the app has none. */
data class HomeAppItem(
    val id: Long = 0,
    val name: String? = null,
    val iconUrl: String? = null,
    val script: String? = null
)
