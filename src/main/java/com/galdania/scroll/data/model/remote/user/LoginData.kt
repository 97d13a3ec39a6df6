package com.galdania.scroll.data.model.remote.user

/**
 * Answer of login/new/login: the session [token] (sent back in the satoken header), the user id,
 * whether Umeng should be initialised, and the channel the backend assigned.
 */
data class LoginData(
    val token: String? = null,
    val userId: String? = null,
    val umInit: Boolean = false,
    val channelId: String? = null,
    val subChannelId: String? = null
)
