package com.galdania.scroll.data.api

/** Body of content/edu/detail: the school key. */
data class EduDetailRequest(
    val univUp: String
)
