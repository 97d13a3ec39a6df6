package com.galdania.scroll.data.model.remote.coin

/** One page of content/coin/flow/page, newest first. */
data class CoinFlowPageData(
    val records: List<CoinFlowItem> = emptyList(),
    val total: Long = 0
)

/** One coin movement: a positive [amount] is income, a negative one spending. */
data class CoinFlowItem(
    val id: Long = 0,
    val amount: Long = 0,
    val balanceAfter: Long = 0,
    val remark: String? = null,
    val createTime: String? = null
)
