package com.galdania.scroll.data.repository

import com.galdania.scroll.data.api.WallpaperApiService
import com.galdania.scroll.data.api.config.RetrofitConfig
import com.galdania.scroll.data.model.remote.wallpaper.WallpaperDetailData
import com.galdania.scroll.data.model.remote.wallpaper.WallpaperPageData

/**
 * 壁纸列表与详情
 */
class WallpaperRepository {

    private val wallpaperApiService: WallpaperApiService get() = RetrofitConfig.create()

    /** One page of wallpapers; a null keyword lists all. */
    suspend fun wallpaperList(pageNum: Int, pageSize: Int, keyword: String?): WallpaperPageData =
        wallpaperApiService.wallpaperList(pageNum, pageSize, keyword).dataOrThrow() ?: WallpaperPageData()

    /** The wallpaper [id]; an unknown id is thrown as ApiException. */
    suspend fun wallpaperDetail(id: Long): WallpaperDetailData =
        wallpaperApiService.wallpaperDetail(id).requireData()
}
