package com.galdania.scroll.data.api

/**
 * Body of login/new/login. The device ids travel in the common headers; [adId] is the ad id from
 * system/config ("0" when none).
 */
data class NewLoginRequest(
    val adId: String
)
