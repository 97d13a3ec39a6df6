/*
 * Serves as the body of userInfoUpdate, and its nickname is allowed to be null.
 */
package com.galdania.scroll.data.api

data class UserInfoUpdateRequest(
    val userNickname: String?
)
