/*
 * Retrofit calls for ad reporting. Each returns the raw Response, so callers inspect HTTP status
 * and the BaseResponse body themselves.
 */
package com.galdania.scroll.data.api

import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.data.model.remote.ad.SyncAdRecordRequest
import com.galdania.scroll.data.model.remote.ad.UploadAdInfoRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AdApiService {

    @POST("AD/syncAdRecord")
    suspend fun syncAdRecord(
        @Body request: SyncAdRecordRequest
    ): Response<BaseResponse<Boolean>>

    /** 上报观看的广告信息（归因到广告主与渠道） */
    @POST("AD/uploadAdInfo")
    suspend fun uploadAdInfo(
        @Body request: UploadAdInfoRequest
    ): Response<BaseResponse<String>>
}
