/*
 * Wraps a single member type string as one immutable value.
 */
package com.galdania.scroll.data.api

data class VipAddRequest(
    val memberType: String
)
