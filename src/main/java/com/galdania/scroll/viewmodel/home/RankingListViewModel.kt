/*
 * Loads one page of the school ranking list from a lazily created ContentRepository and posts it
 * on eduListResult, with failures going to errorState.
 */
package com.galdania.scroll.viewmodel.home

import androidx.lifecycle.MutableLiveData

import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.model.remote.ranking.SchoolRankListData
import com.galdania.scroll.data.repository.ContentRepository

/**
 * 高校榜
 */
class RankingListViewModel : BaseViewModel() {

    private val contentRepository by lazy { ContentRepository() }

    // 高校榜
    val eduListResult = MutableLiveData<SchoolRankListData>()
    /**
     * With no arguments it requests page 1 with 20 items and no filters; null filter values are
     * passed to the repository unchanged.
     */
    fun eduList(pageNum:Int = 1, pageSize:Int = 20, province: String? = null, univCategory: String? = null, tag: String? = null, keyword: String? = null){
        launchRequest(
            {
                eduListResult.value = contentRepository.eduList(pageNum, pageSize, province, univCategory, tag, keyword)
            },
            { error ->
                errorState.value = error
            }
        )
    }


}
