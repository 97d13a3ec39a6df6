package com.galdania.scroll.data.model.remote.tool

/** One page of tool/game/page; [total] counts every game, not this page. */
data class ToolGamePageData(
    val records: List<ToolGameRecord>? = null,
    val total: Long? = null,
    val current: Int = 1,
    val size: Int = 20
)

/** A game of the tool grid; id 0 means the backend sent none. */
data class ToolGameRecord(
    val id: Long = 0,
    val gameName: String? = null,
    val gameIcon: String? = null,
    val gameUrl: String? = null
)
