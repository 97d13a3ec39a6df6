package com.galdania.scroll.data.model.remote.chat

/**
 * An AI character (its "ad config"): from content/aiAdConfig/get, and in the list of
 * content/aiIntimacy/list with the user's [intimacyValue] for it. [gender]: 1 male, 2 female.
 */
data class AIDetailsData(
    val id: Int = 0,
    val aiName: String? = null,
    val avatar: String? = null,
    val gender: Int = 0,
    val intimacyValue: Int = 0
)
