package com.galdania.scroll.data.api

/** Body of content/aiIntimacy/getUndoneCount: the AI character asked about. */
data class GetUndoneCountRequest(
    val aiId: String
)
