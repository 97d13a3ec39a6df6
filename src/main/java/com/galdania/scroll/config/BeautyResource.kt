package com.galdania.scroll.config

/** One step of starting the node service: unlocked by a rewarded ad, then loaded. */
data class BeautyNodeStep(val title: String, val desc: String)

/** Fixed content of the beauty screens. */
object BeautyResource {
    val nodeSteps = listOf(
        BeautyNodeStep("连接加速节点", "选择延迟最低的节点"),
        BeautyNodeStep("校验装扮资源", "检查装扮文件完整性"),
        BeautyNodeStep("写入装扮配置", "进入游戏后即可生效")
    )
}
