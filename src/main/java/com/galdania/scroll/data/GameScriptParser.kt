package com.galdania.scroll.data

import com.galdania.scroll.model.TuneGroup
import com.galdania.scroll.model.TunePanel

/**
 * Reads a game's tune script from the backend, e.g.
 * `{groups:[{title:画质, options:[流畅, 高清]}, {title:'帧率', options:[30, 60]}]}`.
 */
object GameScriptParser {

    /** The groups that have a title and options; null when the script is blank or has none. */
    fun parse(script: String?, gameName: String): TunePanel? {
        if (script.isNullOrBlank()) return null
        val root = Reader(script).readValue() as? Map<*, *> ?: return null
        val groups = (root["groups"] as? List<*>).orEmpty().mapNotNull { entry ->
            val group = entry as? Map<*, *> ?: return@mapNotNull null
            val title = (group["title"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val options = (group["options"] as? List<*>).orEmpty().filterIsInstance<String>().filter { it.isNotBlank() }
            if (options.isEmpty()) null else TuneGroup(title, options)
        }
        return if (groups.isEmpty()) null else TunePanel(gameName, groups)
    }
}
