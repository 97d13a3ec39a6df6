// Backend stand-in (stubs/, not the real server): the AI characters, their intimacy ranking and
// adding intimacy. Data: ai_ranking.json (the characters with their seeded rankings, the amount
// added per source, the top list size); the users' own intimacy is kept with UserRoutes'.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

private fun BackendServer.ais(): List<JsonObject> = dataObject("ai_ranking").getAsJsonArray("ais").map { it.asJsonObject }

/** The AI [id] as stored (with its seeded ranking); 404 when unknown. */
private fun BackendServer.aiEntry(id: String): JsonObject =
    ais().firstOrNull { it.str("id") == id } ?: throw BackendServer.BackendError(BackendServer.CODE_NOT_FOUND, "no AI $id")

/** The AI [id] as the app reads it, without the seeded ranking. */
private fun BackendServer.ai(id: String): JsonObject = aiEntry(id).deepCopy().apply { remove("ranking") }

private fun BackendServer.intimacyOf(userId: String, aiId: String): Int =
    intimacy()["$userId|$aiId"]?.let { synchronized(it) { it.get("intimacyAfter").asInt } } ?: 0

fun BackendServer.registerRankingRoutes() {

    post("content/aiAdConfig/get") { call -> ai(call.requireString("id")) }

    // keyword in the name ("" for all); gender 0 for all, else the AIs of that gender.
    post("content/aiIntimacy/list") { call ->
        val keyword = call.string("keyword")
        val gender = call.int("gender", 0)
        val userId = call.user().str("id")!!
        JsonArray().also { a ->
            ais().filter { (keyword == null || it.str("aiName").orEmpty().contains(keyword)) && (gender == 0 || it.get("gender").asInt == gender) }
                .forEach { a.add(ai(it.str("id")!!).apply { addProperty("intimacyValue", intimacyOf(userId, it.str("id")!!)) }) }
        }
    }

    // Seeded rows and the users with intimacy above 0, highest first (gender 0 = every user).
    // The caller's rank is "0" while the caller has no intimacy with this AI.
    post("content/aiIntimacy/ranking") { call ->
        val aiId = call.requireString("aiId")
        val gender = call.int("gender", 0)
        val me = call.user().str("id")!!
        val seeded = aiEntry(aiId).getAsJsonArray("ranking").map { it.asJsonObject.deepCopy() }
        val live = users.values.mapNotNull { u ->
            synchronized(u) {
                val value = intimacyOf(u.str("id")!!, aiId)
                if (value <= 0) null else JsonObject().apply {
                    addProperty("userId", u.str("id")); addProperty("userNickname", u.str("userNickname"))
                    addProperty("avatar", u.str("avatar")); addProperty("gender", u.get("gender")?.asInt ?: 0)
                    addProperty("intimacyValue", value)
                }
            }
        }
        val rows = (seeded + live).filter { gender == 0 || it.get("gender")?.asInt == gender }
            .sortedByDescending { it.get("intimacyValue").asInt }
            .mapIndexed { i, r -> r.apply { addProperty("rankNo", i + 1); remove("gender") } }
        val mine = rows.firstOrNull { it.str("userId") == me }
        JsonObject().apply {
            addProperty("myRankNo", mine?.get("rankNo")?.asString ?: "0")
            addProperty("myIntimacyValue", intimacyOf(me, aiId).toString())
            add("topList", JsonArray().also { a -> rows.take(dataObject("ai_ranking").get("topSize").asInt).forEach(a::add) })
        }
    }

    // Adds the amount configured for source (reward_video, ...) to the caller's intimacy.
    post("content/aiIntimacy/add") { call ->
        val aiId = ai(call.requireString("aiId")).str("id")!!
        val source = call.requireString("source")
        val amount = dataObject("ai_ranking").getAsJsonObject("addBySource").get(source)?.asInt
            ?: throw BackendServer.BackendError(BackendServer.CODE_BAD_REQUEST, "unknown source $source")
        val entry = intimacyEntry(call.user().str("id")!!, aiId)
        synchronized(entry) {
            val before = entry.get("intimacyAfter").asInt
            entry.addProperty("intimacyBefore", before)
            entry.addProperty("intimacyAfter", before + amount)
            entry.deepCopy()
        }
    }
}
