/*
 * Exposes wallpaper list and detail requests to the UI. Each call runs its repository fetch inside
 * the inherited launchRequest, stores a success in its own LiveData and sends any failure message
 * to the shared errorState.
 */
package com.galdania.scroll.viewmodel.wallpaper

import androidx.lifecycle.MutableLiveData
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.model.remote.wallpaper.WallpaperDetailData
import com.galdania.scroll.data.model.remote.wallpaper.WallpaperPageData
import com.galdania.scroll.data.repository.WallpaperRepository

class WallpaperViewModel : BaseViewModel() {
    /**
     * Lazy, so the repository is built on the first request and then reused by both calls.
     */
    private val wallpaperRepository by lazy { WallpaperRepository() }
    val wallpaperListResult = MutableLiveData<WallpaperPageData>()
    val wallpaperDetailResult = MutableLiveData<WallpaperDetailData>()

    /**
     * The defaults ask for page 1 with 20 items and no keyword filter.
     */
    fun wallpaperList(
        pageNum: Int = 1,
        pageSize: Int = 20,
        keyword: String? = null,
    ) {
        launchRequest(
            block = {
                wallpaperListResult.value = wallpaperRepository.wallpaperList(pageNum, pageSize, keyword)
            },
            onFailure = { msg ->
                errorState.value = msg
            }
        )
    }

    fun wallpaperDetail(id: Long) {
        launchRequest(
            block = {
                wallpaperDetailResult.value = wallpaperRepository.wallpaperDetail(id)
            },
            onFailure = { msg ->
                errorState.value = msg
            }
        )
    }
}
