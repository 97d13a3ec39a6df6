package com.galdania.scroll.data.model.remote.ranking

/** Answer of content/edu/detail. */
data class SchoolDetailData(
    val univUp: String? = null,
    val univNameCn: String? = null,
    val univNameEn: String? = null,
    /** Comma-separated tags, e.g. "985,211,双一流". */
    val tags: String? = null,
    val intro: String? = null,
    val applyReason: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val officialUrl: String? = null,
    val province: String? = null,
    val city: String? = null,
    val address: String? = null
) {
    /** The tags, trimmed, without empty ones. */
    fun tagList(): List<String> =
        tags.orEmpty().split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }

    /** Province, city and street joined by spaces, skipping blank parts ("" when all are blank). */
    fun addressText(): String =
        listOf(province, city, address).filterNot { it.isNullOrBlank() }.joinToString(" ") { it!!.trim() }
}
