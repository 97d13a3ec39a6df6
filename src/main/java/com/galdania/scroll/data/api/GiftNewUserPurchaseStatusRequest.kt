package com.galdania.scroll.data.api

/** Body of content/member/giftNewUser/purchaseStatus: the new-user gift package asked about. */
data class GiftNewUserPurchaseStatusRequest(
    val packageId: Long
)
