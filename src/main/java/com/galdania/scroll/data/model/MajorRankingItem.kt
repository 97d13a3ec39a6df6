package com.galdania.scroll.data.model

/** A major of the red or black list (asset major_ranking.json); also a pick-leak school's row. */
data class MajorRankingItem(val name: String = "", val desc: String = "")

data class MajorRankingList(val title: String = "", val list: List<MajorRankingItem> = emptyList())

@Suppress("PropertyName")
data class MajorRankingContent(
    val red_list: MajorRankingList = MajorRankingList(),
    val black_list: MajorRankingList = MajorRankingList()
)
