package com.galdania.scroll.data.model.remote.ranking

/** The ranking filter's choices (asset edu_filter_options.json); "全国" stands for any province. */
data class EduFilterOptions(
    val provinces: List<String> = emptyList(),
    val categories: List<String> = emptyList(),
    val tags: List<String> = emptyList()
)
