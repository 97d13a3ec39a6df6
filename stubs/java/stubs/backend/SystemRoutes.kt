// Backend stand-in (stubs/, not the real server): system endpoints (config, open app, unlock
// config, error logs).
package stubs.backend

import com.google.gson.JsonObject

fun BackendServer.registerSystemRoutes() {

    // The ad SDK block ("ad") and the front-ad block ("advertisement"). Public: read before login.
    post("system/config", public = true) { _ ->
        val config = dataObject("system_config")
        JsonObject().apply {
            config.get("ad")?.let { add("ad", it.deepCopy()) }
            config.get("advertisement")?.let { add("advertisement", it.deepCopy()) }
        }
    }

    post("system/openApp") { call ->
        addOpenApp(JsonObject().apply {
            addProperty("userId", call.userId)
            addProperty("appPackageName", call.header("appPackageName"))
            addProperty("channel", call.header("channel"))
            addProperty("time", now())
        })
        "ok"
    }

    post("system/unlockConfig/getAll") { _ -> dataFile("unlock_config").deepCopy() }

    // Public: a crash can happen before login. The session's user is recorded when there is one.
    post("system/uploadUserErrorLogs", public = true) { call ->
        val content = call.requireString("logContent")
        addErrorLog(JsonObject().apply {
            addProperty("logContent", content)
            addProperty("versionCode", call.string("versionCode"))
            addProperty("logLevel", call.string("logLevel") ?: "error")
            addProperty("userId", call.userId)
            addProperty("deviceModel", call.header("deviceModel"))
            addProperty("appPackageName", call.header("appPackageName"))
            addProperty("time", now())
        })
        true
    }
}
