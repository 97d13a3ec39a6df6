package com.galdania.scroll.common.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Thrown by the repositories when the backend answers with a failure code; launchRequest
 * publishes it on apiException instead of handing it to onFailure.
 */
class ApiException(val code: Int, override val message: String) : Exception(message)

open class BaseViewModel : ViewModel() {

    /** Message of the last failed request. */
    val errorState = MutableLiveData<String>()

    /** The last failure code the backend answered. */
    val apiException = MutableLiveData<ApiException>()

    /**
     * Runs block on the main dispatcher in viewModelScope; a backend failure goes to apiException,
     * any other exception's message to onFailure.
     */
    fun launchRequest(
        block: suspend CoroutineScope.() -> Unit,
        onFailure: (String) -> Unit = { errorState.value = it }
    ) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: ApiException) {
                apiException.value = e
            } catch (e: Exception) {
                onFailure(e.message ?: e.javaClass.simpleName)
            }
        }
    }
}
