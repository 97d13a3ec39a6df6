// Backend stand-in (stubs/, not the real server): ad event reports, stored in memory
// (BackendServer.adRecords / adInfos) for the tests to read.
package stubs.backend

import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicLong

fun BackendServer.registerAdRoutes() {

    post("AD/syncAdRecord", public = true) { call ->
        val record = JsonObject()
        for (key in listOf("adGroupId", "triggerPoint", "adBehavior")) record.addProperty(key, call.requireString(key))
        for (key in listOf("packageName", "platformName", "adSourceId", "placementId", "adType", "ecpm", "currency", "requestId")) {
            record.addProperty(key, call.string(key))
        }
        record.addProperty("num", call.int("num", 0))
        record.addProperty("isPreAd", call.string("isPreAd")?.toBoolean() ?: false)
        record.addProperty("userId", call.userId)
        record.addProperty("time", now())
        addAdRecord(record)
        true
    }

    // Answers the id given to the report.
    post("AD/uploadAdInfo") { call ->
        val info = JsonObject()
        for (key in listOf("userId", "advertiserId", "channelId")) info.addProperty(key, call.requireString(key))
        for (key in listOf("platformName", "adSourceId", "placementId", "adType", "ecpm", "currency", "requestId")) {
            info.addProperty(key, call.string(key))
        }
        val id = "ad-${store("adInfoIds") { AtomicLong() }.incrementAndGet()}"
        info.addProperty("id", id)
        info.addProperty("sessionUserId", call.userId)
        info.addProperty("time", now())
        addAdInfo(info)
        id
    }
}
