package com.galdania.scroll.data.model.remote.chat

/** An intimacy change with an AI character: the value before and after, and the tasks left. */
data class IntimacyAddData(
    val aiId: String? = null,
    val intimacyBefore: Int = 0,
    val intimacyAfter: Int = 0,
    val undoneCount: Int = 0
)
