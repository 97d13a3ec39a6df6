package com.galdania.scroll.data.model.remote.system

/**
 * Answer of user/loginValidAndUmid: whether the stored token is still valid, and whether Umeng
 * should be initialised.
 */
data class LoginValidAndUmidData(
    val valid: Boolean = false,
    val isInitUmid: Boolean = false
)
