/*
 * Produces random 32-character ids by stripping the four hyphens from a random UUID string; both
 * methods do this independently.
 */
package com.galdania.scroll.ad

import java.util.UUID

/**
 * 产生uuid并去除“-”的逻辑
 */
object AdIdGenerator {
    /* 广告组id  */
    fun generateIdForAdGroupId(): String {
        val uuid = UUID.randomUUID().toString()
        return uuid.replace("-", "")
    }

    fun generateIdForKS(): String {
        val uuid = UUID.randomUUID().toString()
        return uuid.replace("-", "")
    }
}
