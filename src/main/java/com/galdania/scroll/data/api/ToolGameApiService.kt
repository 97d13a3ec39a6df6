/*
 * Retrofit call that posts a page request and gets one page of the tool game list, returning the
 * body directly.
 */
package com.galdania.scroll.data.api

import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.data.model.remote.tool.ToolGamePageData
import com.galdania.scroll.data.model.remote.tool.ToolGamePageRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface ToolGameApiService {

    /**
     * 道具游戏分页列表
     */
    @POST("tool/game/page")
    suspend fun toolGamePage(
        @Body request: ToolGamePageRequest
    ): BaseResponse<ToolGamePageData>
}
