package com.galdania.scroll.data.model

/** One question of the home FAQ (asset gaokao_volunteer_qa.json). */
data class FaqItem(val id: Int = 0, val question: String = "", val answer: String = "")
