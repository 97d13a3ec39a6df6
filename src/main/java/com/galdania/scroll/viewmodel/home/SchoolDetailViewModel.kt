/*
 * Fetches the detail for one school, keyed by univUp, through a lazily created ContentRepository
 * and posts it on eduDetailResult, with failures going to errorState.
 */
package com.galdania.scroll.viewmodel.home

import androidx.lifecycle.MutableLiveData

import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.model.remote.ranking.SchoolDetailData
import com.galdania.scroll.data.repository.ContentRepository

/**
 * 高校双榜详情
 */
class SchoolDetailViewModel : BaseViewModel() {

    private val contentRepository by lazy { ContentRepository() }
    // 高校详情
    val eduDetailResult = MutableLiveData<SchoolDetailData>()
    /**
     * univUp is passed to the repository as given, with no check for empty.
     */
    fun eduDetail(univUp: String){
        launchRequest(
            {
                eduDetailResult.value = contentRepository.eduDetail(univUp)
            },
            { error ->
                errorState.value = error
            }
        )
    }

}
