package com.galdania.scroll.data.repository

import com.galdania.scroll.data.api.SystemApiService
import com.galdania.scroll.data.api.UploadErrorLogsRequest
import com.galdania.scroll.data.api.config.RetrofitConfig
import com.galdania.scroll.data.model.remote.system.UnlockConfigData
import com.galdania.scroll.model.SystemInfoData

/**
 * 系统配置、打开应用、解锁配置、错误日志
 */
class SystemRepository {

    private val systemApiService: SystemApiService get() = RetrofitConfig.create()

    /** system/config; an empty answer gives a SystemInfoData without ad blocks. */
    suspend fun getSystemConfig(): SystemInfoData =
        systemApiService.getSystemConfig().dataOrThrow() ?: SystemInfoData()

    /** Tells the backend the app was opened; returns its answer text ("" when none). */
    suspend fun openApp(): String = systemApiService.openApp().dataOrThrow().orEmpty()

    /** Every unlock rule. */
    suspend fun unlockConfigGetAll(): List<UnlockConfigData> =
        systemApiService.unlockConfigGetAll().dataOrThrow().orEmpty()

    /**
     * Uploads an error log (e.g. a crash report as JSON); true when the backend stored it. Needs
     * no login, so a crash before login is still reported.
     */
    suspend fun uploadUserErrorLogs(logContent: String, versionCode: String, logLevel: String): Boolean =
        systemApiService.uploadUserErrorLogs(UploadErrorLogsRequest(logContent, versionCode, logLevel))
            .dataOrThrow() ?: false
}
