package com.galdania.scroll.data.model.remote.coin

/** Answer of content/coin/balance. */
data class CoinBalanceData(
    val balance: Long = 0
)
