package com.galdania.scroll.data

import com.galdania.scroll.model.TuneGroup
import com.galdania.scroll.model.TunePanel

/** The tune options kept on the phone, used when a game's script gives none. */
object GameTuneOptionsProvider {

    private val localGroups = listOf(
        TuneGroup("画质", listOf("流畅", "均衡", "高清")),
        TuneGroup("帧率", listOf("30", "60", "90")),
        TuneGroup("网络", listOf("标准", "加速"))
    )

    fun resolve(gameName: String): TunePanel = TunePanel(gameName, localGroups)
}
