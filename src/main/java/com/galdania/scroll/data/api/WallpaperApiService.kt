package com.galdania.scroll.data.api

import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.data.model.remote.wallpaper.WallpaperDetailData
import com.galdania.scroll.data.model.remote.wallpaper.WallpaperPageData
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 壁纸相关接口
 */
interface WallpaperApiService {

    /**
     * 获取壁纸列表（分页）
     * @param pageNum 页码，默认1
     * @param pageSize 每页大小，默认20
     * @param keyword 搜索关键词，可选
     */
    @GET("wallpaper/list")
    suspend fun wallpaperList(
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("keyword") keyword: String? = null
    ): Response<BaseResponse<WallpaperPageData>>

    /**
     * 获取壁纸详情
     * @param id 壁纸ID
     */
    @GET("wallpaper/detail/{id}")
    suspend fun wallpaperDetail(
        @Path("id") id: Long
    ): Response<BaseResponse<WallpaperDetailData>>
}
