package com.galdania.scroll.data.model.remote.member

/** A membership package of content/member/package/list ([packageType] e.g. "giftNewUser"). */
data class MemberPackageData(
    val id: Long = 0,
    val packageType: String? = null,
    val name: String? = null,
    val memberType: String? = null,
    /** Price in fen. */
    val price: Long = 0,
    val originalPrice: Long = 0,
    val days: Int = 0
)
