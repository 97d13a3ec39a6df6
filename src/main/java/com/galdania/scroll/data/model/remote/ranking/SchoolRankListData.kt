package com.galdania.scroll.data.model.remote.ranking

/** One page of content/edu/list; [total] counts every matching school. */
data class SchoolRankListData(
    val records: List<SchoolRankItem> = emptyList(),
    val total: Long = 0
)

/** A school row of the ranking; [univUp] is the key that content/edu/detail takes. */
data class SchoolRankItem(
    val id: Long = 0,
    val univUp: String? = null,
    val rank: Int = 0,
    val univNameCn: String? = null,
    val univNameEn: String? = null,
    val province: String? = null,
    val univCategory: String? = null,
    /** Comma-separated tags, e.g. "985,211". */
    val tags: String? = null,
    val score: Double? = null,
    val logo: String? = null
)
