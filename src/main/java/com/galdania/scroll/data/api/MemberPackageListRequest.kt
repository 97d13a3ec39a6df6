package com.galdania.scroll.data.api

/** Body of content/member/package/list; a null packageType lists every package. */
data class MemberPackageListRequest(
    val packageType: String?
)
