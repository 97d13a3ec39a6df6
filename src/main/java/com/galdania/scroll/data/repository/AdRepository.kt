package com.galdania.scroll.data.repository

import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.data.api.AdApiService
import com.galdania.scroll.data.api.config.RetrofitConfig
import com.galdania.scroll.data.model.remote.ad.SyncAdRecordRequest
import com.galdania.scroll.data.model.remote.ad.UploadAdInfoRequest

/**
 * 广告上报
 */
class AdRepository {

    /** Taken on each call, so it follows the current backend setting. */
    private val adApiService: AdApiService get() = RetrofitConfig.create()

    /**
     * Reports a watched ad against [advertiserId] and [channelId]; returns the backend's record id
     * ("" when it sent none).
     */
    suspend fun uploadAdInfo(userId: String, advertiserId: String, channelId: String, adsInfo: AdEcpmInfo): String {
        val request = UploadAdInfoRequest(
            userId = userId,
            advertiserId = advertiserId,
            channelId = channelId,
            platformName = adsInfo.platformName,
            adSourceId = adsInfo.adSourceId,
            placementId = adsInfo.placementId,
            adType = adsInfo.adType,
            ecpm = adsInfo.ecpm,
            currency = adsInfo.currency,
            requestId = adsInfo.requestId
        )
        return adApiService.uploadAdInfo(request).dataOrThrow().orEmpty()
    }

    /**
     * Posts one ad event to AD/syncAdRecord; returns the Boolean the backend answered (false when
     * it sent none).
     */
    suspend fun syncAdRecord(
        adsInfo: AdEcpmInfo,
        groupId: String,
        adBehavior: String,
        packageName: String,
        num: Int,
        isPreAd: Boolean,
        triggerPoint: String
    ): Boolean {
        val request = SyncAdRecordRequest(
            adGroupId = groupId,
            triggerPoint = triggerPoint,
            adBehavior = adBehavior,
            packageName = packageName,
            num = num,
            isPreAd = isPreAd,
            platformName = adsInfo.platformName,
            adSourceId = adsInfo.adSourceId,
            placementId = adsInfo.placementId,
            adType = adsInfo.adType,
            ecpm = adsInfo.ecpm,
            currency = adsInfo.currency,
            requestId = adsInfo.requestId
        )
        return adApiService.syncAdRecord(request).dataOrThrow() ?: false
    }
}
