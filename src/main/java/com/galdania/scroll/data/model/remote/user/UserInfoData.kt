package com.galdania.scroll.data.model.remote.user

/**
 * Answer of user/findUserInfo. [expireTime] is the VIP expiry as "yyyy-MM-dd HH:mm:ss", null for
 * a user who never had VIP.
 */
data class UserInfoData(
    val id: String = "",
    val userNickname: String? = null,
    val avatar: String? = null,
    val gender: Int = 0,
    val memberType: String? = null,
    val expireTime: String? = null,
    val channelId: String? = null,
    val createTime: String? = null
)
