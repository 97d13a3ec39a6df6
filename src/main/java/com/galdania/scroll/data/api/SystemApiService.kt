package com.galdania.scroll.data.api

import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.model.SystemInfoData
import retrofit2.Response
import retrofit2.http.POST

interface SystemApiService {

    @POST("system/config")
    suspend fun getSystemConfig(): BaseResponse<SystemInfoData>

    /**
     * Sends no body; the result is wrapped so the status can be inspected.
     */
    @POST("system/openApp")
    suspend fun openApp(): Response<BaseResponse<String>>
}
