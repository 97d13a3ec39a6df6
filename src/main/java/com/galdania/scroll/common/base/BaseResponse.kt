package com.galdania.scroll.common.base

import com.google.gson.annotations.SerializedName

/**
 * The envelope every ApiService answers with: code 200 means success and data holds the result;
 * any other code is a failure described by message (sent as "msg").
 */
data class BaseResponse<T>(
    val code: Int = 0,
    @SerializedName(value = "msg", alternate = ["message"])
    val message: String? = null,
    val data: T? = null
) {
    fun isSuccess(): Boolean = code == CODE_SUCCESS

    companion object {
        const val CODE_SUCCESS = 200

        /** No token, or a token the backend no longer knows: log in again. */
        const val CODE_NOT_LOGGED_IN = 401
    }
}
