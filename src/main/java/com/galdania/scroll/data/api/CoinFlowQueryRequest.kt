package com.galdania.scroll.data.api

/** Body of content/coin/flow/page. */
data class CoinFlowQueryRequest(
    val pageNum: Int = 1,
    val pageSize: Int = 20
)
