/*
 * Each public method runs one repository call through launchRequest and posts the return value to
 * its own LiveData. The requests run independently, so their results can arrive in any order.
 * Ranking, the AI list, the nickname update, the intimacy gain and the user details go through
 * UserRepository; only the AI ad configuration goes through ContentRepository.
 */
package com.galdania.scroll.viewmodel.home

import androidx.lifecycle.MutableLiveData
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.model.remote.chat.AIDetailsData
import com.galdania.scroll.data.model.remote.chat.IntimacyAddData
import com.galdania.scroll.data.model.remote.chat.UserInfoDetailsData
import com.galdania.scroll.data.model.remote.ranking.IntimacyRankingData
import com.galdania.scroll.data.repository.ContentRepository
import com.galdania.scroll.data.repository.UserRepository

/**
 * AI 亲密度排行榜：AI 配置、排行榜、AI 列表、涨亲密度、用户昵称。
 */
class IntimacyRankingViewModel : BaseViewModel() {
    /**
     * Both repositories are created on first use, so a screen that never calls a method builds
     * neither.
     */
    private val userRepository by lazy { UserRepository() }
    private val contentRepository by lazy { ContentRepository() }

    val rankingResult = MutableLiveData<IntimacyRankingData>()
    val intimacyListResult = MutableLiveData<List<AIDetailsData>>()
    val getAiAdConfigResult = MutableLiveData<AIDetailsData>()
    val userInfoUpdateResult = MutableLiveData<Boolean>()
    val aiIntimacyAddResult = MutableLiveData<IntimacyAddData>()
    val userInfoDetailResult = MutableLiveData<UserInfoDetailsData>()

    /**
     * aiId and gender go to the repository unchanged; this class does no checking.
     */
    fun ranking(aiId: String, gender: Int) {
        launchRequest({ rankingResult.value = userRepository.aiIntimacyRanking(aiId, gender) })
    }

    fun intimacyList(keyword: String, gender: Int) {
        launchRequest({ intimacyListResult.value = userRepository.aiIntimacyList(keyword, gender) })
    }

    fun getAiAdConfig(id: String) {
        launchRequest({ getAiAdConfigResult.value = contentRepository.aiAdConfigGet(id) })
    }

    /**
     * A null nickname is passed on as is; userInfoUpdateResult carries the repository's Boolean.
     */
    fun userInfoUpdate(nickname: String?) {
        launchRequest({ userInfoUpdateResult.value = userRepository.userInfoUpdate(nickname) })
    }

    fun aiIntimacyAdd(aiId: String, source: String) {
        launchRequest({ aiIntimacyAddResult.value = userRepository.aiIntimacyAdd(aiId, source) })
    }

    fun userInfoDetail() {
        launchRequest({ userInfoDetailResult.value = userRepository.userInfoDetail() })
    }
}
