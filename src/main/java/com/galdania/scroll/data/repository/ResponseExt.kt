package com.galdania.scroll.data.repository

import com.galdania.scroll.common.base.ApiException
import com.galdania.scroll.common.base.BaseResponse
import retrofit2.HttpException
import retrofit2.Response

/*
 * How the repositories read the backend's answers: an HTTP failure is thrown as HttpException
 * (a network-level error for launchRequest's onFailure); an envelope with a code other than 200
 * is thrown as ApiException(code, msg) (published on BaseViewModel.apiException).
 */

internal fun <T> BaseResponse<T>.dataOrThrow(): T? {
    if (!isSuccess()) throw ApiException(code, message ?: "request failed ($code)")
    return data
}

internal fun <T> BaseResponse<T>.requireData(): T =
    dataOrThrow() ?: throw ApiException(code, message ?: "empty data")

internal fun <T> Response<BaseResponse<T>>.envelope(): BaseResponse<T> {
    if (!isSuccessful) throw HttpException(this)
    return body() ?: throw ApiException(code(), "empty body")
}

internal fun <T> Response<BaseResponse<T>>.dataOrThrow(): T? = envelope().dataOrThrow()

internal fun <T> Response<BaseResponse<T>>.requireData(): T = envelope().requireData()
