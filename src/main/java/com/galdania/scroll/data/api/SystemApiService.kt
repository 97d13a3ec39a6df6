/*
 * Retrofit calls for app-wide config, app-open reporting, unlock settings and error logs.
 */
package com.galdania.scroll.data.api

import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.data.model.remote.system.UnlockConfigData
import com.galdania.scroll.model.SystemInfoData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface SystemApiService {

    /**
     * The body is returned directly, so a non-2xx status throws an HttpException. The other calls
     * return Response for the caller to check.
     */
    @POST("system/config")
    suspend fun getSystemConfig(): BaseResponse<SystemInfoData>

    @POST("system/openApp")
    suspend fun openApp(): Response<BaseResponse<String>>

    /** 全部解锁配置 */
    @POST("system/unlockConfig/getAll")
    suspend fun unlockConfigGetAll(): Response<BaseResponse<List<UnlockConfigData>>>

    /** 上传错误日志（崩溃等）；未登录时也可上传 */
    @POST("system/uploadUserErrorLogs")
    suspend fun uploadUserErrorLogs(
        @Body request: UploadErrorLogsRequest
    ): Response<BaseResponse<Boolean>>
}
