package com.galdania.scroll.data.model.remote.member

/** How often the current user bought the new-user gift package; 0 means it can still be bought. */
data class GiftNewUserPurchaseStatusData(
    val packageId: Long = 0,
    val purchasedCount: Long = 0
)
