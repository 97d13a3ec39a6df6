package com.galdania.scroll.data.api

import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.data.model.remote.chat.AIDetailsData
import com.galdania.scroll.data.model.remote.chat.IntimacyAddData
import com.galdania.scroll.data.model.remote.chat.UserInfoDetailsData
import com.galdania.scroll.data.model.remote.coin.CoinBalanceData
import com.galdania.scroll.data.model.remote.coin.CoinFlowPageData
import com.galdania.scroll.data.model.remote.ranking.IntimacyRankingData
import com.galdania.scroll.data.model.remote.system.LoginValidAndUmidData
import com.galdania.scroll.data.model.remote.user.LoginData
import com.galdania.scroll.data.model.remote.user.UserInfoData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 用户/系统相关接口（登录、用户信息、金币、聊天等）
 */
interface UserApiService {
    /** 新登录 */
    @POST("login/new/login")
    suspend fun newLogin(@Body request: NewLoginRequest): Response<BaseResponse<LoginData>>

    /** 校验登录态并获取UMID */
    @POST("user/loginValidAndUmid")
    suspend fun loginValid(): Response<BaseResponse<LoginValidAndUmidData>>

    /** 查询用户信息 */
    @POST("user/findUserInfo")
    suspend fun findUserInfo(@Body request: FindUserInfoRequest): Response<BaseResponse<UserInfoData>>

    /** 获取金币余额 */
    @POST("content/coin/balance")
    suspend fun coinBalance(): Response<BaseResponse<CoinBalanceData>>

    /** 分页查询金币流水 */
    @POST("content/coin/flow/page")
    suspend fun coinFlowPage(@Body request: CoinFlowQueryRequest): Response<BaseResponse<CoinFlowPageData>>


    /** 更新性别 */
    @POST("content/my/updateGender")
    suspend fun updateGender(@Body request: UpdateGenderRequest): Response<BaseResponse<Boolean>>

    /** 更新头像 */
    @POST("content/my/updateAvatar")
    suspend fun updateAvatar(@Body request: UpdateAvatarRequest): Response<BaseResponse<String>>

    /** 获取亲密度未完成数量 */
    @POST("content/aiIntimacy/getUndoneCount")
    suspend fun getUndoneCount(@Body request: GetUndoneCountRequest): Response<BaseResponse<IntimacyAddData>>


    /** 获取用户详情 */
    @POST("userInfo/detail")
    suspend fun userInfoDetail(): Response<BaseResponse<UserInfoDetailsData>>


    /** 更新昵称 */
    @POST("userInfo/update")
    suspend fun userInfoUpdate(@Body request: UserInfoUpdateRequest): Response<BaseResponse<Boolean>>

    /** AI 列表（含我的亲密度） */
    @POST("content/aiIntimacy/list")
    suspend fun aiIntimacyList(@Body request: AiIntimacyListRequest): Response<BaseResponse<List<AIDetailsData>>>

    /** 亲密度排行榜 */
    @POST("content/aiIntimacy/ranking")
    suspend fun aiIntimacyRanking(@Body request: AiIntimacyRankingRequest): Response<BaseResponse<IntimacyRankingData>>

    /** 增加亲密度 */
    @POST("content/aiIntimacy/add")
    suspend fun aiIntimacyAdd(@Body request: AiIntimacyAddRequest): Response<BaseResponse<IntimacyAddData>>
}
