// Backend stand-in (stubs/, not the real server): login, session check, user info, coins and the
// user's own settings.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Coin movements per user id, newest last. */
private fun BackendServer.coinFlows(): ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>> =
    store("coinFlows") { ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>() }

/** Intimacy per "userId|aiId". */
internal fun BackendServer.intimacy(): ConcurrentHashMap<String, JsonObject> =
    store("intimacy") { ConcurrentHashMap<String, JsonObject>() }

/** The intimacy of [userId] with the AI [aiId] (a new one at 0 on first use; lock it to change it). */
internal fun BackendServer.intimacyEntry(userId: String, aiId: String): JsonObject =
    intimacy().getOrPut("$userId|$aiId") {
        JsonObject().apply {
            addProperty("aiId", aiId)
            addProperty("intimacyBefore", 0)
            addProperty("intimacyAfter", 0)
            addProperty("undoneCount", dataObject("login").get("intimacyTasks")?.asInt ?: 3)
        }
    }

fun BackendServer.registerUserRoutes() {

    // Issues a new random token. The same device (deviceId, oaid or boxid header) gets the same user.
    post("login/new/login", public = true) { call ->
        val adId = call.string("adId") ?: "0"
        val deviceKey = listOf("deviceId", "oaid", "boxid", "imei")
            .firstNotNullOfOrNull { call.header(it)?.takeIf { v -> v.isNotEmpty() } }
        val (token, user) = login(deviceKey, call.header("channel"))
        val settings = dataObject("login")
        synchronized(user) {
            user.addProperty("adId", adId)
            user.addProperty("lastLoginTime", now())
            if (!coinFlows().containsKey(user.str("id")!!)) {
                val start = user.get("coinBalance")?.asLong ?: 0L
                coinFlows()[user.str("id")!!] = CopyOnWriteArrayList(listOf(JsonObject().apply {
                    addProperty("id", 1)
                    addProperty("amount", start)
                    addProperty("balanceAfter", start)
                    addProperty("remark", settings.str("welcomeRemark") ?: "welcome")
                    addProperty("createTime", now())
                }))
            }
            JsonObject().apply {
                addProperty("token", token)
                addProperty("userId", user.str("id"))
                addProperty("umInit", settings.get("umInit")?.asBoolean ?: false)
                addProperty("channelId", user.str("channelId") ?: settings.str("channelId"))
                addProperty("subChannelId", user.str("subChannelId") ?: settings.str("subChannelId"))
            }
        }
    }

    // Reaching this handler means the token is valid (otherwise the envelope answers 401).
    post("user/loginValidAndUmid") { _ ->
        JsonObject().apply {
            addProperty("valid", true)
            addProperty("isInitUmid", dataObject("login").get("isInitUmid")?.asBoolean ?: false)
        }
    }

    // The session's user, or the user named by userId.
    post("user/findUserInfo") { call ->
        val id = call.string("userId")
        val user = if (id == null) call.user()
        else user(id) ?: throw BackendServer.BackendError(BackendServer.CODE_NOT_FOUND, "no user $id")
        synchronized(user) { user.deepCopy() }
    }

    post("content/coin/balance") { call ->
        val user = call.user()
        JsonObject().apply { addProperty("balance", synchronized(user) { user.get("coinBalance")?.asLong ?: 0L }) }
    }

    // Newest first.
    post("content/coin/flow/page") { call ->
        val user = call.user()
        val flows = coinFlows()[user.str("id")!!].orEmpty().reversed()
        val pageNum = call.int("pageNum", 1)
        val pageSize = call.int("pageSize", 20)
        JsonObject().apply {
            add("records", JsonArray().also { a -> page(flows, pageNum, pageSize).forEach { a.add(it.deepCopy()) } })
            addProperty("total", flows.size)
        }
    }

    post("content/my/updateGender") { call ->
        val gender = call.int("gender", -1)
        if (gender !in 0..2) throw BackendServer.BackendError(BackendServer.CODE_BAD_REQUEST, "gender must be 0, 1 or 2")
        val user = call.user()
        synchronized(user) { user.addProperty("gender", gender) }
        true
    }

    post("content/my/updateAvatar") { call ->
        val avatar = call.requireString("avatar")
        val user = call.user()
        synchronized(user) { user.addProperty("avatar", avatar) }
        avatar
    }

    // The intimacy with one AI character and how many of its tasks are still open.
    post("content/aiIntimacy/getUndoneCount") { call ->
        val aiId = call.requireString("aiId")
        val userId = call.user().str("id")!!
        val entry = intimacyEntry(userId, aiId)
        synchronized(entry) { entry.deepCopy() }
    }

    post("userInfo/detail") { call ->
        val user = call.user()
        synchronized(user) {
            JsonObject().apply {
                addProperty("userId", user.str("id"))
                addProperty("userNickname", user.str("userNickname"))
                addProperty("avatar", user.str("avatar"))
            }
        }
    }

    post("userInfo/update") { call ->
        val nickname = call.requireString("userNickname").trim()
        if (nickname.isEmpty() || nickname.length > 20) {
            throw BackendServer.BackendError(BackendServer.CODE_BAD_REQUEST, "nickname must be 1 to 20 characters")
        }
        val user = call.user()
        synchronized(user) { user.addProperty("userNickname", nickname) }
        true
    }
}
