/*
 * Enumerates ad lifecycle behaviors, each pairing a string type code with a description; fromType
 * maps a code back to its entry, or null.
 */
package com.galdania.scroll.ad

/**
 * 广告行为枚举：
 * 1: 广告请求
 * 2: 广告展示
 * 3: 广告跳过
 * 4: 广告关闭
 * 5: 广告点击
 * 6: 广告加载失败
 */
enum class AdBehavior(val type: String, val desc: String) {
    AD_REQUEST("1", "广告请求"),
    AD_SHOW("2", "广告展示"),
    AD_SKIP("3", "广告跳过"),
    AD_CLOSE("4", "广告关闭"),
    AD_CLICK("5", "广告点击"),
    AD_LOAD_FAIL("6", "广告加载失败");

    companion object {
        fun fromType(type: String): AdBehavior? = entries.firstOrNull { it.type == type }
    }
}
