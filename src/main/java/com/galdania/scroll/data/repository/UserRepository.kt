package com.galdania.scroll.data.repository

import com.galdania.scroll.App
import com.galdania.scroll.common.base.ApiException
import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.data.api.AiIntimacyAddRequest
import com.galdania.scroll.data.api.AiIntimacyListRequest
import com.galdania.scroll.data.api.AiIntimacyRankingRequest
import com.galdania.scroll.data.api.FindUserInfoRequest
import com.galdania.scroll.data.api.NewLoginRequest
import com.galdania.scroll.data.api.UserApiService
import com.galdania.scroll.data.api.UserInfoUpdateRequest
import com.galdania.scroll.data.api.config.RetrofitConfig
import com.galdania.scroll.data.model.remote.chat.AIDetailsData
import com.galdania.scroll.data.model.remote.chat.IntimacyAddData
import com.galdania.scroll.data.model.remote.chat.UserInfoDetailsData
import com.galdania.scroll.data.model.remote.ranking.IntimacyRankingData
import com.galdania.scroll.data.model.remote.system.LoginValidAndUmidData
import com.galdania.scroll.data.model.remote.user.LoginData
import com.galdania.scroll.data.model.remote.user.UserInfoData

/**
 * 登录与用户信息。The session token is kept in SpUtil under [KEY_TOKEN], where CommonHeaders
 * reads it for the satoken header.
 */
class UserRepository {

    companion object {
        const val KEY_TOKEN = "TOKEN"
    }

    private val userApiService: UserApiService get() = RetrofitConfig.create()

    /**
     * Logs in through login/new/login and stores the token it issues, so later requests carry it.
     */
    suspend fun login(adId: String = "0"): LoginData {
        val data = userApiService.newLogin(NewLoginRequest(adId)).requireData()
        val token = data.token
        if (token.isNullOrEmpty()) throw ApiException(BaseResponse.CODE_NOT_LOGGED_IN, "login issued no token")
        SpUtil.putString(App.instance, KEY_TOKEN, token)
        return data
    }

    /**
     * Checks the stored token. A "not logged in" answer gives valid = false (the caller logs in
     * again); other failures are thrown.
     */
    suspend fun loginValid(): LoginValidAndUmidData {
        return try {
            userApiService.loginValid().dataOrThrow() ?: LoginValidAndUmidData(valid = false)
        } catch (e: ApiException) {
            if (e.code == BaseResponse.CODE_NOT_LOGGED_IN) LoginValidAndUmidData(valid = false) else throw e
        }
    }

    /** The logged-in user (or the user [userId]). */
    suspend fun findUserInfo(userId: String? = null): UserInfoData =
        userApiService.findUserInfo(FindUserInfoRequest(userId)).requireData()

    /** Forgets the stored token; the next start logs in again. */
    fun clearToken() {
        SpUtil.remove(App.instance, KEY_TOKEN)
    }

    /** The logged-in user's id and nickname (null nickname while none is set). */
    suspend fun userInfoDetail(): UserInfoDetailsData = userApiService.userInfoDetail().requireData()

    /** Sets the nickname; true when the backend kept it. */
    suspend fun userInfoUpdate(nickname: String?): Boolean =
        userApiService.userInfoUpdate(UserInfoUpdateRequest(nickname)).dataOrThrow() ?: false

    /** The AI characters matching [keyword] and [gender] (0 = all), each with my intimacy. */
    suspend fun aiIntimacyList(keyword: String, gender: Int): List<AIDetailsData> =
        userApiService.aiIntimacyList(AiIntimacyListRequest(keyword, gender)).dataOrThrow().orEmpty()

    /** The intimacy ranking of the AI [aiId], with my rank and intimacy. */
    suspend fun aiIntimacyRanking(aiId: String, gender: Int): IntimacyRankingData =
        userApiService.aiIntimacyRanking(AiIntimacyRankingRequest(aiId, gender)).requireData()

    /** Adds intimacy with the AI [aiId] for [source]; the value before and after. */
    suspend fun aiIntimacyAdd(aiId: String, source: String): IntimacyAddData =
        userApiService.aiIntimacyAdd(AiIntimacyAddRequest(aiId, source)).requireData()
}
