package com.galdania.scroll.data.model.remote.tool

/** Body of tool/game/page: page [current] (from 1) of [size] games. */
data class ToolGamePageRequest(
    val current: Int = 1,
    val size: Int = 20,
    val keyword: String? = null
)
