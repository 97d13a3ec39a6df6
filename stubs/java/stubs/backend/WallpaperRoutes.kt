// Backend stand-in (stubs/, not the real server): wallpaper list and detail (their images are
// ImageRoutes' placeholders). The catalogue needs no session.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun BackendServer.registerWallpaperRoutes() {

    // keyword matches the title or the tags (case-insensitive).
    get("wallpaper/list", public = true) { call ->
        val keyword = call.string("keyword")?.lowercase()
        val pageNum = call.int("pageNum", 1)
        val pageSize = call.int("pageSize", 20)
        val matched = dataList("wallpapers").filter { w ->
            keyword == null || listOf("title", "tags").any { w.str(it).orEmpty().lowercase().contains(keyword) }
        }
        JsonObject().apply {
            add("records", JsonArray().also { a -> page(matched, pageNum, pageSize).forEach(a::add) })
            addProperty("total", matched.size)
            addProperty("pageNum", pageNum)
            addProperty("pageSize", pageSize)
        }
    }

    get("wallpaper/detail/{id}", public = true) { call ->
        val id = call.requireLong("id")
        dataList("wallpapers").firstOrNull { it.get("id")?.asLong == id }
            ?: throw BackendServer.BackendError(BackendServer.CODE_NOT_FOUND, "no wallpaper $id")
    }
}
