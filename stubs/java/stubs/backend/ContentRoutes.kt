// Backend stand-in (stubs/, not the real server): membership packages, the new-user gift purchase
// status, the school ranking, the version-update check and the app-close report.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** Purchase counts per "userId|packageId". */
private fun BackendServer.purchases(): ConcurrentHashMap<String, AtomicLong> =
    store("purchases") { ConcurrentHashMap<String, AtomicLong>() }

/** Records that [userId] bought the package [packageId] (there is no pay flow in the stand-in). */
fun BackendServer.markPurchased(userId: String, packageId: Long) {
    purchases().getOrPut("$userId|$packageId") { AtomicLong() }.incrementAndGet()
}

fun BackendServer.registerContentRoutes() {

    post("content/member/package/list") { call ->
        val type = call.string("packageType")
        JsonArray().also { a ->
            dataList("member_packages").filter { type == null || it.str("packageType") == type }
                .forEach { a.add(it.deepCopy()) }
        }
    }

    post("content/member/giftNewUser/purchaseStatus") { call ->
        val packageId = call.requireLong("packageId")
        dataList("member_packages").firstOrNull { it.get("id")?.asLong == packageId }
            ?: throw BackendServer.BackendError(BackendServer.CODE_NOT_FOUND, "no package $packageId")
        val userId = call.user().str("id")!!
        JsonObject().apply {
            addProperty("packageId", packageId)
            addProperty("purchasedCount", purchases()["$userId|$packageId"]?.get() ?: 0L)
        }
    }

    // The ranking and the school details are public: they are read before any login.
    // Filters: province and univCategory exact, tag one of the school's tags, keyword in either
    // name (case-insensitive). Ordered by rank.
    post("content/edu/list", public = true) { call ->
        val province = call.string("province")
        val category = call.string("univCategory")
        val tag = call.string("tag")
        val keyword = call.string("keyword")?.lowercase()
        val matched = dataList("schools").filter { s ->
            (province == null || s.str("province") == province) &&
                (category == null || s.str("univCategory") == category) &&
                (tag == null || s.str("tags").orEmpty().split(',').map { it.trim() }.contains(tag)) &&
                (keyword == null || listOf("univNameCn", "univNameEn").any { s.str(it).orEmpty().lowercase().contains(keyword) })
        }.sortedBy { it.get("rank")?.asInt ?: Int.MAX_VALUE }
        JsonObject().apply {
            add("records", JsonArray().also { a ->
                page(matched, call.int("pageNum", 1), call.int("pageSize", 20)).forEach { a.add(it.deepCopy()) }
            })
            addProperty("total", matched.size)
        }
    }

    post("content/edu/detail", public = true) { call ->
        val univUp = call.requireString("univUp")
        dataList("schools").firstOrNull { it.str("univUp") == univUp }?.deepCopy()
            ?: throw BackendServer.BackendError(BackendServer.CODE_NOT_FOUND, "no school $univUp")
    }

    // The newest version of the platform above the caller's versionCode, unless the caller (user,
    // or "guest" without a session) closed it and it is not forced; no data when there is none.
    post("content/version/check", public = true) { call ->
        val current = call.requireString("versionCode").toIntOrNull() ?: 0
        val closed = versionCloses()[call.userId ?: "guest"].orEmpty()
        dataList("versions").filter {
            it.str("platform") == call.string("platform") && (it.str("versionCode")?.toIntOrNull() ?: 0) > current &&
                (it.get("isForceUpdate")?.asBoolean == true || it.str("tksyVersionUpdateSubChannelId") !in closed)
        }.maxByOrNull { it.str("versionCode")!!.toInt() }?.deepCopy()
    }

    post("content/version/close", public = true) { call ->
        versionCloses().getOrPut(call.userId ?: "guest") { ConcurrentHashMap.newKeySet() } +=
            call.requireString("tksyVersionUpdateSubChannelId")
        true
    }

    post("content/app/close", public = true) { call ->
        appCloses() += JsonObject().apply {
            addProperty("userId", call.userId)
            addProperty("time", now())
        }
        true
    }
}

/** Version record ids each caller closed. */
private fun BackendServer.versionCloses(): ConcurrentHashMap<String, MutableSet<String>> =
    store("versionCloses") { ConcurrentHashMap<String, MutableSet<String>>() }

/** App-close reports, oldest first. */
fun BackendServer.appCloses(): MutableList<JsonObject> = store("appCloses") { CopyOnWriteArrayList<JsonObject>() }
