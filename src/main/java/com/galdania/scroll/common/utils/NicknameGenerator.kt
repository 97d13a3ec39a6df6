package com.galdania.scroll.common.utils

/**
 * The nickname shown for a user who has not set one: made from the user id, so one id always
 * gets the same name ("温柔的星星1234": an adjective, a noun and the id's last four characters).
 */
object NicknameGenerator {
    private val adjectives = listOf("温柔的", "快乐的", "安静的", "勇敢的", "可爱的", "机智的", "闪亮的", "悠闲的")
    private val nouns = listOf("星星", "月亮", "小鹿", "云朵", "海豚", "橘猫", "樱桃", "旅人")

    fun generate(userId: String?): String {
        val id = userId.orEmpty()
        val h = id.hashCode().toLong() and 0xffffffffL
        return adjectives[(h % adjectives.size).toInt()] + nouns[(h / adjectives.size % nouns.size).toInt()] + id.takeLast(4)
    }
}
