package com.galdania.scroll.model

/** A game of the news grid. */
data class NewsGameItem(
    val id: String,
    val gameName: String,
    val gameIcon: String?,
    val gameUrl: String?
)
