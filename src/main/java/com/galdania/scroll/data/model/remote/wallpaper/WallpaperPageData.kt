package com.galdania.scroll.data.model.remote.wallpaper

/** One page of wallpaper/list. */
data class WallpaperPageData(
    val records: List<WallpaperDetailData> = emptyList(),
    val total: Long = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 20
)
