package com.galdania.scroll.data.api

/** Body of content/my/updateGender: 0 unknown, 1 male, 2 female. */
data class UpdateGenderRequest(
    val gender: Int
)
