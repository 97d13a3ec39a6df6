/*
 * Retrofit call for the home page data. The request body defaults to an empty HomeIndexRequest, so
 * callers may omit it.
 */
package com.galdania.scroll.data.api

import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.data.model.remote.home.HomeIndexData
import com.galdania.scroll.data.model.remote.home.HomeIndexRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface HomeApiService {

    /**
     * 首页数据接口
     */
    @POST("home/index")
    suspend fun getHomeIndex(
        @Body request: HomeIndexRequest = HomeIndexRequest()
    ): BaseResponse<HomeIndexData>
}
