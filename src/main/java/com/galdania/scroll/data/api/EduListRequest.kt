package com.galdania.scroll.data.api

/** Body of content/edu/list; null filters are not applied. */
data class EduListRequest(
    val pageNum: Int,
    val pageSize: Int,
    val province: String?,
    val univCategory: String?,
    val tag: String?,
    val keyword: String?
)
