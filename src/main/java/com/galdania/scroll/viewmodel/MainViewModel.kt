/*
 * Runs three ContentRepository calls through launchRequest. Only versionUpdate publishes a result,
 * and only when the repository returns non-null, so with no update the observer gets nothing. The
 * close calls send their request without publishing anything.
 */
package com.galdania.scroll.viewmodel

import androidx.lifecycle.MutableLiveData
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.model.remote.system.VersionUpdateData
import com.galdania.scroll.data.repository.ContentRepository

/**
 * 主页：版本更新检查与关闭、退出应用上报
 */
class MainViewModel : BaseViewModel() {

    private val contentRepository by lazy { ContentRepository() }

    val submitUserFeedbackResult = MutableLiveData<Boolean>()

    /** Set only when the backend has a newer version. */
    val versionUpdateResult = MutableLiveData<VersionUpdateData>()

    fun versionUpdate(versionCode: String, versionName: String, adId: Int, platform: String) {
        launchRequest({
            // A null result leaves versionUpdateResult unchanged rather than clearing it.
            contentRepository.versionUpdate(versionCode, versionName, adId, platform)?.let { versionUpdateResult.value = it }
        })
    }

    fun closeVersionUpdate(id: String) {
        launchRequest({ contentRepository.closeVersionUpdate(id) })
    }

    fun closeApp() {
        launchRequest({ contentRepository.closeApp() })
    }
}
