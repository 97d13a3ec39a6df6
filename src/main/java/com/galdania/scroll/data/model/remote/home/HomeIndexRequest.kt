package com.galdania.scroll.data.model.remote.home

/** Body of home/index; every field has a default so `HomeIndexRequest()` asks for page 1. */
data class HomeIndexRequest(
    val packageName: String? = null,
    val pageNum: Int = 1,
    val pageSize: Int = 20
)
