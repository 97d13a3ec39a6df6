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

/**
 * System property [FAIL_ONCE] = "<path>:<page>" (e.g. "home/index:2"): that page answers a server
 * error once, then the property is cleared, so a retry succeeds.
 */
const val FAIL_ONCE = "backend.failOnce"

private fun failOnce(path: String, page: Int) {
    if (System.getProperty(FAIL_ONCE) != "$path:$page") return
    System.clearProperty(FAIL_ONCE)
    throw BackendServer.BackendError(BackendServer.CODE_SERVER_ERROR, "stand-in: $path page $page failed")
}

fun BackendServer.registerGameRoutes() {

    // The home banner (home_banner.json) and the apps of the home list; an app may be limited to
    // some host packages ("packages"). Public: the game-assist screens have no login.
    post("home/index", public = true) { call ->
        failOnce("home/index", call.int("pageNum", 1))
        val pkg = call.string("packageName")
        val apps = dataList("home_apps").filter { a ->
            val only = a.getAsJsonArray("packages")
            pkg == null || only == null || only.any { it.asString == pkg }
        }.map { a -> a.deepCopy().also { it.remove("packages") } }
        pageObject(apps, call.int("pageNum", 1), call.int("pageSize", 20)) {
            add("banner", dataObject("home_banner"))
        }
    }

    post("game/listByCategory") { call ->
        val categoryId = call.long("categoryId")
        val games = dataList("games").filter { categoryId == null || it.get("categoryId")?.asLong == categoryId }
        pageObject(games, call.int("pageNum", 1), call.int("pageSize", 20))
    }

    post("tool/game/page", public = true) { call ->
        val current = call.int("current", 1)
        failOnce("tool/game/page", current)
        val size = call.int("size", 20)
        val games = dataList("tool_games").withKeyword(call.string("keyword"), "gameName")
        pageObject(games, current, size) {
            addProperty("current", current)
            addProperty("size", size)
        }
    }
}
