// Backend stand-in (stubs/, not the real server): wallpaper list and detail, and the wallpapers'
// placeholder images (solid-colour PNGs made here). The catalogue needs no session.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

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
            add("records", JsonArray().also { a -> page(matched, pageNum, pageSize).forEach { a.add(withImageUrls(it)) } })
            addProperty("total", matched.size)
            addProperty("pageNum", pageNum)
            addProperty("pageSize", pageSize)
        }
    }

    get("wallpaper/detail/{id}", public = true) { call ->
        val id = call.requireLong("id")
        dataList("wallpapers").firstOrNull { it.get("id")?.asLong == id }?.let { withImageUrls(it) }
            ?: throw BackendServer.BackendError(BackendServer.CODE_NOT_FOUND, "no wallpaper $id")
    }

    // "<id>.png" is the full image (portrait 90x160), "<id>_cover.png" the cover (square 90x90).
    get("wallpaper/image/{name}", public = true) { call ->
        val m = Regex("(\\d+)(_cover)?\\.png").matchEntire(call.requireString("name"))
            ?: throw BackendServer.BackendError(BackendServer.CODE_NOT_FOUND, "no image")
        val id = m.groupValues[1].toInt()
        val cover = m.groupValues[2].isNotEmpty()
        solidPng(90, if (cover) 90 else 160, if (cover) 0x9CC3E6 + id * 0x0A0300 else 0x1E3A5F + id * 0x050A00)
    }
}

/** A copy of [w] with its relative coverUrl / imageUrl resolved against this server's url. */
private fun BackendServer.withImageUrls(w: JsonObject): JsonObject = w.deepCopy().also { c ->
    listOf("coverUrl", "imageUrl").forEach { k ->
        c.str(k)?.takeIf { it.isNotEmpty() && !it.contains("://") }?.let { c.addProperty(k, url + it) }
    }
}

/** A [w]x[h] PNG of one colour [rgb]. */
internal fun solidPng(w: Int, h: Int, rgb: Int): ByteArray {
    val row = ByteArray(1 + 3 * w) { i -> if (i == 0) 0 else (rgb shr (8 * (2 - (i - 1) % 3))).toByte() }
    val pixels = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { z -> repeat(h) { z.write(row) } } }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(body) }
        data.writeInt(body.size); data.write(type.toByteArray()); data.write(body); data.writeInt(crc.value.toInt())
    }
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
    chunk("IDAT", pixels.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
