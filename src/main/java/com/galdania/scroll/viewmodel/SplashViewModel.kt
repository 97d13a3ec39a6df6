package com.galdania.scroll.viewmodel

import androidx.lifecycle.MutableLiveData
import com.galdania.scroll.App
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.model.remote.ad.AdData
import com.galdania.scroll.data.model.remote.system.LoginValidAndUmidData
import com.galdania.scroll.data.model.remote.system.UnlockConfigData
import com.galdania.scroll.data.model.remote.user.LoginData
import com.galdania.scroll.data.model.remote.user.UserInfoData
import com.galdania.scroll.data.repository.SystemRepository
import com.galdania.scroll.data.repository.UserRepository
import com.galdania.scroll.model.SystemInfoData

/** The launch configuration: the system block (with the ad SDK settings) and the front-ad block. */
data class AllConfigData(val sys: SystemInfoData?, val advertisement: AdData?)

/** The launch chain of the splash screens: configuration, login, app open, unlock rules, user info. */
class SplashViewModel : BaseViewModel() {
    private val systemRepository by lazy { SystemRepository() }
    private val userRepository by lazy { UserRepository() }

    val allConfigResult = MutableLiveData<AllConfigData>()
    val loginValidResult = MutableLiveData<LoginValidAndUmidData>()
    val loginResult = MutableLiveData<LoginData>()
    val openAppResult = MutableLiveData<String>()
    val unlockConfigGetAllResult = MutableLiveData<List<UnlockConfigData>>()
    val userInfoResult = MutableLiveData<UserInfoData>()

    /** Loads system/config and keeps it in AppDataManager, where the ad code and headers read it. */
    fun loadAllConfiguration() = launchRequest({
        val sys = systemRepository.getSystemConfig()
        AppDataManager.setSystemInfoData(sys)
        AppDataManager.setAdData(sys.advertisement)
        allConfigResult.value = AllConfigData(sys, sys.advertisement)
    })

    fun loginValid() = launchRequest({ loginValidResult.value = userRepository.loginValid() })

    fun clearToken() = userRepository.clearToken()

    fun login(adId: String) = launchRequest({ loginResult.value = userRepository.login(adId) })

    fun openApp() = launchRequest({ openAppResult.value = systemRepository.openApp() })

    fun unlockConfigGetAll() = launchRequest({ unlockConfigGetAllResult.value = systemRepository.unlockConfigGetAll() })

    /** The user info also sets App.userInfo, which App.isVIP reads. */
    fun findUserInfo() = launchRequest({
        val info = userRepository.findUserInfo()
        App.instance.setUserInfo(info)
        userInfoResult.value = info
    })
}
