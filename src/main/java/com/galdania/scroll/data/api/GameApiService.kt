/*
 * Retrofit call that posts a category request and gets the game list. The body is returned
 * directly, so a non-2xx status is thrown as an HttpException.
 */
package com.galdania.scroll.data.api

import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.data.model.remote.classification.GameListByCategoryData
import com.galdania.scroll.data.model.remote.classification.GameListByCategoryRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface GameApiService {

    /**
     * 游戏列表（分类）
     */
    @POST("game/listByCategory")
    suspend fun gameListByCategory(
        @Body request: GameListByCategoryRequest
    ): BaseResponse<GameListByCategoryData>
}
