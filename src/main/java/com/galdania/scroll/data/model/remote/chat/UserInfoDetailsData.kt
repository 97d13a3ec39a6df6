package com.galdania.scroll.data.model.remote.chat

/** Answer of userInfo/detail: the user's id and nickname as shown on the ranking screens. */
data class UserInfoDetailsData(
    val userId: String? = null,
    val userNickname: String? = null,
    val avatar: String? = null
)
