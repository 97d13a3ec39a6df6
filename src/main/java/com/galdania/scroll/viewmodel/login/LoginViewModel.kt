/*
 * Sends a login request through UserRepository inside BaseViewModel's launchRequest, then
 * publishes the returned LoginData to loginResult, or hands the failure to errorState.
 */
package com.galdania.scroll.viewmodel.login

import androidx.lifecycle.MutableLiveData
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.model.remote.user.LoginData
import com.galdania.scroll.data.repository.UserRepository

class LoginViewModel : BaseViewModel() {
    /**
     * Built on first use and kept for the life of this view model.
     */
    private val userRepository by lazy { UserRepository() }

    val loginResult = MutableLiveData<LoginData>()

    /**
     * When the caller passes no ad id, the request is sent with "0".
     */
    fun login(adId: String = "0") {
        launchRequest(
            {
                val data = userRepository.login(adId)
                loginResult.value = data
            },
            { error -> errorState.value = error }
        )
    }
}
