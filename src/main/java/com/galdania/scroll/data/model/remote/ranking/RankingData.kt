package com.galdania.scroll.data.model.remote.ranking

/** One row of an AI's intimacy ranking. */
data class RankingData(
    val rankNo: Int = 0,
    val userId: String? = null,
    val userNickname: String? = null,
    val avatar: String? = null,
    val intimacyValue: Int = 0
)

/**
 * Answer of content/aiIntimacy/ranking: the top list and the caller's own place. [myRankNo] is
 * "0" (or empty) while the caller is not ranked.
 */
data class IntimacyRankingData(
    val myRankNo: String? = null,
    val myIntimacyValue: String? = null,
    val topList: List<RankingData> = emptyList()
)
