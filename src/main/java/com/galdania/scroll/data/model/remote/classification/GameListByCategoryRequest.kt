package com.galdania.scroll.data.model.remote.classification

/** Body of game/listByCategory; a null [categoryId] lists every category. */
data class GameListByCategoryRequest(
    val categoryId: Long? = null,
    val pageNum: Int = 1,
    val pageSize: Int = 20
)
