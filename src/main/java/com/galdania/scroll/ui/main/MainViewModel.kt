/*
 * Pages through home/index for one package name, PAGE_SIZE = 20 apps per request. Page 1 replaces
 * the whole list in homeItems, with the banner first. Later pages publish only their new apps in
 * appendItems, so the screen must append them itself. currentPage, loadedCount and reachedEnd
 * track paging and change only on success. isLoading blocks overlapping next-page and retry calls,
 * and loadState and error report failures.
 */
package com.galdania.scroll.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.api.HomeApiService
import com.galdania.scroll.data.api.config.RetrofitConfig
import com.galdania.scroll.data.model.remote.home.HomeIndexRequest
import com.galdania.scroll.model.HomeItem
import com.galdania.scroll.model.LoadState
import kotlinx.coroutines.launch

/** The home list: the banner and the apps of home/index, page by page. */
class MainViewModel : BaseViewModel() {

    private val _homeItems = MutableLiveData<List<HomeItem>>()
    /** The whole list after a first page: the banner, then the apps. */
    val homeItems: LiveData<List<HomeItem>> = _homeItems

    private val _appendItems = MutableLiveData<List<HomeItem>>()
    /** The apps of each later page. */
    val appendItems: LiveData<List<HomeItem>> = _appendItems

    private val _loadState = MutableLiveData(LoadState.IDLE)
    val loadState: LiveData<LoadState> = _loadState

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private var packageName: String? = null
    /** The last page loaded; 0 before the first one. */
    private var currentPage = 0
    /**
     * The number of apps received so far, compared with the backend's total to detect the end.
     */
    private var loadedCount = 0L
    private var reachedEnd = false

    /**
     * Resets paging for a new package, then asks for page 1.
     */
    fun loadHomeData(packageName: String) {
        this.packageName = packageName
        currentPage = 0
        loadedCount = 0
        reachedEnd = false
        fetchPage(1)
    }

    fun loadNextPage() {
        // currentPage 0 means page 1 has not succeeded yet. Paging waits until loadHomeData or
        // retry has loaded it.
        if (_isLoading.value == true || reachedEnd || currentPage == 0) return
        fetchPage(currentPage + 1)
    }

    /** Asks again for the page that failed. */
    fun retry(packageName: String) {
        if (_isLoading.value == true) return
        this.packageName = packageName
        // currentPage advances only on success, so currentPage + 1 is the page that failed.
        // Example: page 3 fails with currentPage 2, so page 3 is asked again. A failed first page
        // retries page 1.
        fetchPage(currentPage + 1)
    }

    fun clearError() {
        _error.value = null
    }

    private fun fetchPage(page: Int) {
        // Set synchronously before the coroutine starts, so a second call on the main thread
        // already sees true.
        _isLoading.value = true
        _loadState.value = LoadState.LOADING
        viewModelScope.launch {
            try {
                val response = RetrofitConfig.create<HomeApiService>()
                    .getHomeIndex(HomeIndexRequest(packageName, page, PAGE_SIZE))
                val data = response.data
                if (!response.isSuccess() || data == null) {
                    onPageFailed(response.message ?: "code ${response.code}")
                    return@launch
                }
                val apps = data.records.map { HomeItem.AppEntry(it.name.orEmpty(), it.iconUrl, it.script) }
                loadedCount += apps.size
                // Example with total 45: pages bring 20, 20 and 5 apps. After page 3, 5 < 20 and
                // 45 ≥ 45, so the end is reached. With total 40, page 2 brings loadedCount to 40
                // and ends paging without an empty third request.
                reachedEnd = apps.size < PAGE_SIZE || loadedCount >= data.total
                currentPage = page
                if (page == 1) {
                    val banner = data.banner?.let { HomeItem.Banner(it.title.orEmpty(), it.imageUrl) }
                    // listOfNotNull drops a missing banner, so the list is then only the apps.
                    _homeItems.value = listOfNotNull(banner) + apps
                } else if (apps.isNotEmpty()) {
                    _appendItems.value = apps
                }
                _loadState.value = LoadState.IDLE
            } catch (e: Exception) {
                // Exceptions end up in the same FAILED state as an unsuccessful response. The
                // message falls back to the exception's class name.
                onPageFailed(e.message ?: e.javaClass.simpleName)
            } finally {
                // Runs on success, failure and the early return alike, so loading is always
                // cleared.
                _isLoading.value = false
            }
        }
    }

    private fun onPageFailed(message: String) {
        _loadState.value = LoadState.FAILED
        _error.value = message
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
