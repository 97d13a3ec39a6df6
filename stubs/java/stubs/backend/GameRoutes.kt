// Backend stand-in (stubs/, not the real server): the home app list, games by category and the
// tool game grid.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

private fun pageObject(items: List<JsonObject>, pageNum: Int, pageSize: Int, extra: JsonObject.() -> Unit = {}) =
    JsonObject().apply {
        add("records", JsonArray().also { a -> page(items, pageNum, pageSize).forEach { a.add(it.deepCopy()) } })
        addProperty("total", items.size)
        extra()
    }

private fun List<JsonObject>.withKeyword(keyword: String?, vararg fields: String): List<JsonObject> {
    val k = keyword?.lowercase() ?: return this
    return filter { o -> fields.any { o.str(it).orEmpty().lowercase().contains(k) } }
}

fun BackendServer.registerGameRoutes() {

    // Apps of the home list; an app may be limited to some host packages ("packages").
    post("home/index") { call ->
        val pkg = call.string("packageName")
        val apps = dataList("home_apps").filter { a ->
            val only = a.getAsJsonArray("packages")
            pkg == null || only == null || only.any { it.asString == pkg }
        }.map { a -> a.deepCopy().also { it.remove("packages") } }
        pageObject(apps, call.int("pageNum", 1), call.int("pageSize", 20))
    }

    post("game/listByCategory") { call ->
        val categoryId = call.long("categoryId")
        val games = dataList("games").filter { categoryId == null || it.get("categoryId")?.asLong == categoryId }
        pageObject(games, call.int("pageNum", 1), call.int("pageSize", 20))
    }

    post("tool/game/page") { call ->
        val current = call.int("current", 1)
        val size = call.int("size", 20)
        val games = dataList("tool_games").withKeyword(call.string("keyword"), "gameName")
        pageObject(games, current, size) {
            addProperty("current", current)
            addProperty("size", size)
        }
    }
}
