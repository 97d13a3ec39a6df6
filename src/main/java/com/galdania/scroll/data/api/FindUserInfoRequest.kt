package com.galdania.scroll.data.api

/** Body of user/findUserInfo; a null userId asks for the logged-in user. */
data class FindUserInfoRequest(
    val userId: String? = null
)
