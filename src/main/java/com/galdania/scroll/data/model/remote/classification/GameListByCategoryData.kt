/*
 * Holds one page of game/listByCategory: game rows, each naming its category, plus a total; the
 * defaults cover fields the answer leaves out.
 */
package com.galdania.scroll.data.model.remote.classification

/** One page of game/listByCategory. */
data class GameListByCategoryData(
    val records: List<GameCategoryItem> = emptyList(),
    val total: Long = 0
)

data class GameCategoryItem(
    val id: Long = 0,
    val categoryId: Long = 0,
    val categoryName: String? = null,
    val gameName: String? = null,
    val gameIcon: String? = null,
    val gameUrl: String? = null
)
