package com.galdania.scroll.data.repository

import com.galdania.scroll.data.api.AiAdConfigRequest
import com.galdania.scroll.data.api.ContentApiService
import com.galdania.scroll.data.api.EduDetailRequest
import com.galdania.scroll.data.api.EduListRequest
import com.galdania.scroll.data.api.GiftNewUserPurchaseStatusRequest
import com.galdania.scroll.data.api.MemberPackageListRequest
import com.galdania.scroll.data.api.config.RetrofitConfig
import com.galdania.scroll.data.model.remote.chat.AIDetailsData
import com.galdania.scroll.data.model.remote.member.GiftNewUserPurchaseStatusData
import com.galdania.scroll.data.model.remote.member.MemberPackageData
import com.galdania.scroll.data.model.remote.ranking.SchoolDetailData
import com.galdania.scroll.data.model.remote.ranking.SchoolRankListData
import com.galdania.scroll.data.api.VersionCloseRequest
import com.galdania.scroll.data.api.VersionUpdateRequest
import com.galdania.scroll.data.model.remote.system.VersionUpdateData

/**
 * 会员套餐、新人礼包、高校榜
 */
class ContentRepository {

    private val contentApiService: ContentApiService get() = RetrofitConfig.create()

    /** The membership packages of [packageType] (e.g. "giftNewUser"); empty when none. */
    suspend fun memberPackageList(packageType: String): List<MemberPackageData> =
        contentApiService.memberPackageList(MemberPackageListRequest(packageType)).dataOrThrow().orEmpty()

    /** How often the current user bought the new-user gift package [packageId]. */
    suspend fun giftNewUserPurchaseStatus(packageId: Long): GiftNewUserPurchaseStatusData =
        contentApiService.giftNewUserPurchaseStatus(GiftNewUserPurchaseStatusRequest(packageId))
            .dataOrThrow() ?: GiftNewUserPurchaseStatusData(packageId = packageId)

    /** The newer version for this app, null when it is up to date (or the user closed it). */
    suspend fun versionUpdate(versionCode: String, versionNumber: String, adId: Int, platform: String): VersionUpdateData? =
        contentApiService.versionUpdate(VersionUpdateRequest(versionCode, versionNumber, platform, adId)).dataOrThrow()

    suspend fun closeVersionUpdate(id: String): Boolean =
        contentApiService.closeVersionUpdate(VersionCloseRequest(id)).dataOrThrow() ?: false

    /** Reports that the user left the app. */
    suspend fun closeApp(): Boolean = contentApiService.closeApp().dataOrThrow() ?: false

    /** One page of the school ranking; null filters are not applied. */
    suspend fun eduList(
        pageNum: Int = 1,
        pageSize: Int = 20,
        province: String? = null,
        univCategory: String? = null,
        tag: String? = null,
        keyword: String? = null
    ): SchoolRankListData =
        contentApiService.eduList(EduListRequest(pageNum, pageSize, province, univCategory, tag, keyword))
            .dataOrThrow() ?: SchoolRankListData()

    /** The school [univUp]. */
    suspend fun eduDetail(univUp: String): SchoolDetailData =
        contentApiService.eduDetail(EduDetailRequest(univUp)).requireData()

    /** The AI character (ad config) [id]. */
    suspend fun aiAdConfigGet(id: String): AIDetailsData =
        contentApiService.aiAdConfigGet(AiAdConfigRequest(id)).requireData()
}
