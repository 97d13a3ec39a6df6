/*
 * Pages through a remote game list and exposes the results to a screen as LiveData. A first page,
 * requested by loadFirstPage, refresh or retry before any page has loaded, replaces the list
 * through games. Later pages are pushed through appendGames for the observer to add. Each request
 * goes through fetchPage, which raises the requesting guard and loading flags at once, then maps
 * records, updates the paging counters and drops the guard in a coroutine. currentPage moves only
 * on success, so retry asks again for the page that failed.
 */
package com.galdania.scroll.ui.news

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galdania.scroll.common.base.BaseResponse
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.api.ToolGameApiService
import com.galdania.scroll.data.api.config.RetrofitConfig
import com.galdania.scroll.data.model.remote.tool.ToolGamePageRequest
import com.galdania.scroll.model.LoadState
import com.galdania.scroll.model.NewsGameItem
import kotlinx.coroutines.launch

class NewsViewModel : BaseViewModel() {
    private val toolGameApiService: ToolGameApiService by lazy {
        RetrofitConfig.createToolService(ToolGameApiService::class.java)
    }

    private val _games = MutableLiveData<List<NewsGameItem>>()
    val games: LiveData<List<NewsGameItem>> = _games

    private val _appendGames = MutableLiveData<List<NewsGameItem>>()
    val appendGames: LiveData<List<NewsGameItem>> = _appendGames

    private val _loadState = MutableLiveData(LoadState.IDLE)
    val loadState: LiveData<LoadState> = _loadState

    private val _firstPageLoading = MutableLiveData(false)
    val firstPageLoading: LiveData<Boolean> = _firstPageLoading

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    private var currentPage = 0
    private var reachedEnd = false
    private var requesting = false
    private var loadedCount = 0

    companion object {
        private const val PAGE_SIZE = 20
    }

    fun loadFirstPage() {
        // Once any page has loaded this returns, so only refresh can reload page 1.
        if (currentPage > 0 || requesting) return
        fetchPage(1, isFirstPage = true)
    }

    fun loadNextPage() {
        // currentPage zero means no page has loaded yet, so paging waits for the first page.
        if (requesting || reachedEnd || currentPage == 0) return
        fetchPage(currentPage + 1, isFirstPage = false)
    }

    fun retry() {
        if (requesting) return
        if (currentPage == 0) fetchPage(1, isFirstPage = true)
        else fetchPage(currentPage + 1, isFirstPage = false)
    }

    fun refresh() {
        if (requesting) return
        // Clears the paging state before asking for page 1; games is replaced only when that
        // request succeeds.
        currentPage = 0
        reachedEnd = false
        loadedCount = 0
        fetchPage(1, isFirstPage = true)
    }

    private fun fetchPage(page: Int, isFirstPage: Boolean) {
        // Set before the coroutine starts so that a second call made before it runs is turned
        // away; only the finally block clears it.
        requesting = true
        if (isFirstPage) _firstPageLoading.value = true
        _loadState.value = LoadState.LOADING

        viewModelScope.launch {
            try {
                val response = toolGameApiService.toolGamePage(ToolGamePageRequest(current = page, size = PAGE_SIZE))
                if (response.code == BaseResponse.CODE_SUCCESS) {
                    val data = response.data
                    // Records with id 0 get an id built from page and position, so page 2, index 3
                    // gives "p2_3".
                    val recordList = data?.records.orEmpty().mapIndexed { index, record ->
                        NewsGameItem(
                            id = if (record.id != 0L) record.id.toString() else "p${page}_$index",
                            gameName = record.gameName ?: "",
                            gameIcon = record.gameIcon,
                            gameUrl = record.gameUrl
                        )
                    }

                    currentPage = page
                    loadedCount = if (isFirstPage) recordList.size else loadedCount + recordList.size

                    val total = data?.total
                    // The list ends on a short page, or once a positive total is reached; with
                    // total 45 and pages of 20, 20 and 5, loadedCount reaches 45 >= 45.
                    val fetchedAll = recordList.size < PAGE_SIZE ||
                        (total != null && total > 0 && loadedCount >= total)
                    reachedEnd = fetchedAll

                    // 列表整体反转后再展示
                    val displayList = recordList.reversed()

                    if (isFirstPage) {
                        _games.value = displayList
                    } else if (displayList.isNotEmpty()) {
                        _appendGames.value = displayList
                    }
                    _loadState.value = LoadState.IDLE
                } else {
                    onPageFailed("接口返回异常：${response.message}", isFirstPage)
                }
            } catch (e: Exception) {
                onPageFailed(e.message ?: "网络异常", isFirstPage)
            } finally {
                requesting = false
                if (isFirstPage) _firstPageLoading.value = false
            }
        }
    }

    private fun onPageFailed(message: String, isFirstPage: Boolean) {
        _loadState.value = LoadState.FAILED
        _error.value = message
        // A failed first page emits an empty list, so earlier items are not left on screen.
        if (isFirstPage) _games.value = emptyList()
    }

    fun clearError() {
        _error.value = null
    }
}
