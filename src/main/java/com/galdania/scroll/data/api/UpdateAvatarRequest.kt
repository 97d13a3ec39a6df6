package com.galdania.scroll.data.api

/** Body of content/my/updateAvatar: the new avatar's URL. */
data class UpdateAvatarRequest(
    val avatar: String
)
