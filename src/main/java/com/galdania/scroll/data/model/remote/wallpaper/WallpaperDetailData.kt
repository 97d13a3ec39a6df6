package com.galdania.scroll.data.model.remote.wallpaper

/** A wallpaper: [coverUrl] is the preview, [imageUrl] the full image (may be missing). */
data class WallpaperDetailData(
    val id: Long = 0,
    val title: String? = null,
    val coverUrl: String? = null,
    val imageUrl: String? = null,
    val tags: String? = null
)
