package com.galdania.scroll.data.api

import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.data.model.remote.chat.AIDetailsData
import com.galdania.scroll.data.model.remote.member.GiftNewUserPurchaseStatusData
import com.galdania.scroll.data.model.remote.member.MemberPackageData
import com.galdania.scroll.data.model.remote.ranking.SchoolDetailData
import com.galdania.scroll.data.model.remote.ranking.SchoolRankListData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import com.galdania.scroll.data.model.remote.system.VersionUpdateData

/**
 * 内容相关接口（会员套餐、新人礼包、高校榜）
 */
interface ContentApiService {

    /** 会员套餐列表 */
    @POST("content/member/package/list")
    suspend fun memberPackageList(
        @Body request: MemberPackageListRequest
    ): Response<BaseResponse<List<MemberPackageData>>>

    /** 新人礼包购买状态 */
    @POST("content/member/giftNewUser/purchaseStatus")
    suspend fun giftNewUserPurchaseStatus(
        @Body request: GiftNewUserPurchaseStatusRequest
    ): Response<BaseResponse<GiftNewUserPurchaseStatusData>>

    /** 版本更新检查：有更新版本时返回它，否则 data 为空 */
    @POST("content/version/check")
    suspend fun versionUpdate(@Body request: VersionUpdateRequest): Response<BaseResponse<VersionUpdateData>>

    /** 关闭版本更新弹窗 */
    @POST("content/version/close")
    suspend fun closeVersionUpdate(@Body request: VersionCloseRequest): Response<BaseResponse<Boolean>>

    /** 退出应用上报 */
    @POST("content/app/close")
    suspend fun closeApp(): Response<BaseResponse<Boolean>>

    /** 高校榜（分页、筛选） */
    @POST("content/edu/list")
    suspend fun eduList(
        @Body request: EduListRequest
    ): Response<BaseResponse<SchoolRankListData>>

    /** 高校详情 */
    @POST("content/edu/detail")
    suspend fun eduDetail(
        @Body request: EduDetailRequest
    ): Response<BaseResponse<SchoolDetailData>>

    /** AI 角色配置 */
    @POST("content/aiAdConfig/get")
    suspend fun aiAdConfigGet(@Body request: AiAdConfigRequest): Response<BaseResponse<AIDetailsData>>
}
