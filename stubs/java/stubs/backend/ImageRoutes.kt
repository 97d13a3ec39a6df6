// Backend stand-in (stubs/, not the real server): the placeholder pictures of every list it serves
// (solid-colour PNGs made here) and the resolution of its data files' image paths to its own URL.
package stubs.backend

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** Start of an image path in the data files, answered by the `image/{name}` route. */
private const val IMAGE_PATH = "image/"

fun BackendServer.registerImageRoutes() {

    // "<w>x<h>-<rrggbb>.png": a w x h picture of that one colour.
    get("image/{name}", public = true) { call ->
        val m = Regex("(\\d{1,4})x(\\d{1,4})-([0-9a-fA-F]{6})\\.png").matchEntire(call.requireString("name"))
            ?: throw BackendServer.BackendError(BackendServer.CODE_NOT_FOUND, "no image")
        solidPng(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt(16))
    }
}

/** Resolves, in place, every string of [e] that is an image path ("image/...") against this server's url. */
internal fun BackendServer.resolveImages(e: JsonElement) {
    when {
        e.isJsonArray -> e.asJsonArray.forEach { resolveImages(it) }
        e.isJsonObject -> e.asJsonObject.entrySet().forEach { entry ->
            val v = entry.value
            if (v.isJsonPrimitive && v.asJsonPrimitive.isString && v.asString.startsWith(IMAGE_PATH)) {
                entry.setValue(JsonPrimitive(url + v.asString))
            } else resolveImages(v)
        }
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
