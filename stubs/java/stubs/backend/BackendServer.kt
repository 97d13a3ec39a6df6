// Backend stand-in (stubs/, not the real server): a small HTTP server on this machine that serves
// the endpoints the app calls, from its own data files (stubs/backend/data/*.json) and in-memory
// state. Started by the start command and by the tests.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The backend stand-in. Every answer is the app's envelope `{"code", "msg", "data"}`: code 200 on
 * success, [CODE_NOT_LOGGED_IN] when a call that needs a session has no valid `satoken` header,
 * [CODE_BAD_REQUEST] for a missing or wrong field, [CODE_NOT_FOUND] for an unknown id. A handler
 * that returns a ByteArray answers it as it is, as image/png (the placeholder images).
 *
 * Routes are kept in [routes]; each area registers its own in its file (`SystemRoutes.kt`,
 * `UserRoutes.kt`, ...) through a `BackendServer.registerXxxRoutes()` function called from `init`.
 * A new area adds its file and one line there, or calls [post] / [get] on a running server.
 */
class BackendServer private constructor(val dataDir: File) {

    companion object {
        const val DEFAULT_PORT = 8765

        /** System property naming the directory of the data files. */
        const val DATA_PROPERTY = "backend.data"
        const val DEFAULT_DATA_DIR = "stubs/backend/data"

        const val CODE_SUCCESS = 200
        const val CODE_BAD_REQUEST = 400
        const val CODE_NOT_LOGGED_IN = 401
        const val CODE_NOT_FOUND = 404
        const val CODE_SERVER_ERROR = 500

        /** Name of the header that carries the session token. */
        const val TOKEN_HEADER = "satoken"

        fun defaultDataDir(): File = File(System.getProperty(DATA_PROPERTY) ?: DEFAULT_DATA_DIR)

        /**
         * Starts a server on 127.0.0.1:[port] (0 = any free port) serving the data in [dataDir].
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = DEFAULT_PORT, dataDir: File = defaultDataDir()): BackendServer {
            require(dataDir.isDirectory) { "backend data directory not found: ${dataDir.absolutePath}" }
            return BackendServer(dataDir).also { it.listen(port) }
        }

        /** Runs the stand-in on its own: `[port]`, until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toIntOrNull() ?: DEFAULT_PORT)
            println("backend stand-in listening on ${server.url} (data: ${server.dataDir.absolutePath})")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }

    /** Thrown by a handler to answer the envelope with [code] and [msg]. */
    class BackendError(val code: Int, val msg: String) : RuntimeException(msg)

    /** One registered endpoint. [public] endpoints need no session. */
    class Route(
        val method: String,
        val pattern: String,
        val public: Boolean,
        val handler: (Call) -> Any?
    ) {
        private val parts = pattern.split('/')

        /** The path parameters when [path] matches this pattern, else null. */
        fun match(path: String): Map<String, String>? {
            val segs = path.split('/')
            if (segs.size != parts.size) return null
            val params = HashMap<String, String>()
            for (i in parts.indices) {
                val p = parts[i]
                if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = segs[i]
                else if (p != segs[i]) return null
            }
            return params
        }
    }

    /** One request as a handler sees it. */
    class Call(
        val server: BackendServer,
        val method: String,
        val path: String,
        val query: Map<String, String>,
        private val headers: Map<String, String>,
        val body: JsonObject,
        val pathParams: Map<String, String>,
        val token: String?,
        /** The session's user id, null on a public route called without a valid token. */
        val userId: String?
    ) {
        fun header(name: String): String? = headers[name.lowercase()]

        /** A parameter from the body, else the query string, else the path. */
        fun param(name: String): String? {
            val e = body.get(name)
            if (e != null && !e.isJsonNull) return if (e.isJsonPrimitive) e.asString else e.toString()
            return query[name] ?: pathParams[name]
        }

        fun string(name: String): String? = param(name)?.takeIf { it.isNotEmpty() }

        fun requireString(name: String): String =
            string(name) ?: throw BackendError(CODE_BAD_REQUEST, "$name is required")

        fun int(name: String, default: Int): Int {
            val v = string(name) ?: return default
            return v.toIntOrNull() ?: throw BackendError(CODE_BAD_REQUEST, "$name must be a number")
        }

        fun long(name: String): Long? {
            val v = string(name) ?: return null
            return v.toLongOrNull() ?: throw BackendError(CODE_BAD_REQUEST, "$name must be a number")
        }

        fun requireLong(name: String): Long =
            long(name) ?: throw BackendError(CODE_BAD_REQUEST, "$name is required")

        /** The session's user; a public route calling this without a session answers 401. */
        fun user(): JsonObject {
            val id = userId ?: throw BackendError(CODE_NOT_LOGGED_IN, "not logged in")
            return server.user(id) ?: throw BackendError(CODE_NOT_LOGGED_IN, "user gone")
        }
    }

    val gson: Gson = GsonBuilder().create()

    private var httpServer: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = httpServer?.address?.port ?: -1
    val url: String get() = "http://127.0.0.1:$port/"

    private val routeMap = ConcurrentHashMap<String, Route>()

    /** The registered routes, keyed "METHOD path/pattern" (e.g. "POST system/config"). */
    val routes: Map<String, Route> get() = routeMap

    // ---- data files ----

    private val files = ConcurrentHashMap<String, JsonElement>()

    /**
     * The parsed data file `<name>.json`, its image paths resolved against [url] (read once; the
     * returned tree is shared: copy before changing).
     */
    fun dataFile(name: String): JsonElement = files.getOrPut(name) {
        val f = File(dataDir, "$name.json")
        if (!f.isFile) throw BackendError(CODE_SERVER_ERROR, "missing data file ${f.name}")
        f.reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }.also { resolveImages(it) }
    }

    fun dataObject(name: String): JsonObject = dataFile(name).asJsonObject

    fun dataList(name: String): List<JsonObject> = dataFile(name).asJsonArray.map { it.asJsonObject }

    // ---- sessions and users ----

    private val tokens = ConcurrentHashMap<String, String>()
    private val usersById = ConcurrentHashMap<String, JsonObject>()
    private val userByDevice = ConcurrentHashMap<String, String>()
    private val nextUserId = AtomicLong(100001)

    /** Users created by logins, by id (live objects: read them under `synchronized(user)`). */
    val users: Map<String, JsonObject> get() = usersById

    fun user(id: String): JsonObject? = usersById[id]

    /** The user id of a valid token, else null. */
    fun userIdForToken(token: String?): String? = token?.let { tokens[it] }

    /**
     * The user of [deviceKey] (a new one from user_defaults.json when the key is empty or unknown),
     * with a fresh random token for it.
     */
    fun login(deviceKey: String?, channelId: String?): Pair<String, JsonObject> {
        val known = deviceKey?.takeIf { it.isNotEmpty() }?.let { userByDevice[it] }?.let { usersById[it] }
        val user = known ?: newUser(channelId).also { u ->
            if (!deviceKey.isNullOrEmpty()) userByDevice[deviceKey] = u.get("id").asString
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.get("id").asString
        return token to user
    }

    private fun newUser(channelId: String?): JsonObject {
        val user = dataObject("user_defaults").deepCopy()
        val id = nextUserId.getAndIncrement().toString()
        user.addProperty("id", id)
        if (!channelId.isNullOrEmpty()) user.addProperty("channelId", channelId)
        user.addProperty("createTime", now())
        usersById[id] = user
        return user
    }

    /** Ends every session of [userId] (its tokens stop working). */
    fun logout(userId: String) {
        tokens.entries.removeIf { it.value == userId }
    }

    // ---- reports and other in-memory state ----

    private val adRecordList = CopyOnWriteArrayList<JsonObject>()
    private val adInfoList = CopyOnWriteArrayList<JsonObject>()
    private val errorLogList = CopyOnWriteArrayList<JsonObject>()
    private val openAppList = CopyOnWriteArrayList<JsonObject>()

    /** Ad events received on AD/syncAdRecord, oldest first. */
    val adRecords: List<JsonObject> get() = adRecordList.toList()

    /** Watched-ad reports received on AD/uploadAdInfo. */
    val adInfos: List<JsonObject> get() = adInfoList.toList()

    /** Error logs received on system/uploadUserErrorLogs. */
    val errorLogs: List<JsonObject> get() = errorLogList.toList()

    /** App opens received on system/openApp. */
    val openAppRecords: List<JsonObject> get() = openAppList.toList()

    internal fun addAdRecord(o: JsonObject) { adRecordList += o }
    internal fun addAdInfo(o: JsonObject) { adInfoList += o }
    internal fun addErrorLog(o: JsonObject) { errorLogList += o }
    internal fun addOpenApp(o: JsonObject) { openAppList += o }

    private val stores = ConcurrentHashMap<String, Any>()

    /** Per-area in-memory state, made on first use (e.g. purchases, intimacy values). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> store(name: String, init: () -> T): T = stores.getOrPut(name, init) as T

    // ---- routes ----

    fun route(method: String, pattern: String, public: Boolean = false, handler: (Call) -> Any?) {
        val p = pattern.trim('/')
        routeMap["${method.uppercase()} $p"] = Route(method.uppercase(), p, public, handler)
    }

    fun post(pattern: String, public: Boolean = false, handler: (Call) -> Any?) = route("POST", pattern, public, handler)

    fun get(pattern: String, public: Boolean = false, handler: (Call) -> Any?) = route("GET", pattern, public, handler)

    init {
        registerSystemRoutes()
        registerUserRoutes()
        registerAdRoutes()
        registerContentRoutes()
        registerGameRoutes()
        registerWallpaperRoutes()
        registerRankingRoutes()
        registerImageRoutes()
    }

    // ---- HTTP ----

    private fun listen(port: Int) {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        httpServer = server
        executor = pool
    }

    fun stop() {
        httpServer?.stop(0)
        executor?.shutdownNow()
        httpServer = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val (status, body) = dispatch(exchange)
            val bytes = body as? ByteArray ?: body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", if (body is ByteArray) "image/png" else "application/json;charset=UTF-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            System.err.println("backend stand-in: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            exchange.close()
        }
    }

    private fun envelope(code: Int, msg: String, data: Any? = null): String {
        val o = JsonObject()
        o.addProperty("code", code)
        o.addProperty("msg", msg)
        if (data != null && data != Unit) o.add("data", if (data is JsonElement) data else gson.toJsonTree(data))
        return gson.toJson(o)
    }

    private fun dispatch(exchange: HttpExchange): Pair<Int, Any> {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.path.trim('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to (v.firstOrNull() ?: "") }

        val candidates = routeMap.values.mapNotNull { r -> r.match(path)?.let { r to it } }
        if (candidates.isEmpty()) return 404 to envelope(CODE_NOT_FOUND, "no such endpoint: $path")
        val (route, params) = candidates.firstOrNull { it.first.method == method }
            ?: return 405 to envelope(CODE_BAD_REQUEST, "method $method not allowed on $path")

        val token = headers[TOKEN_HEADER]?.takeIf { it.isNotEmpty() }
        val userId = userIdForToken(token)
        if (!route.public && userId == null) return 200 to envelope(CODE_NOT_LOGGED_IN, "not logged in")

        val raw = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val body = if (raw.isBlank()) JsonObject() else try {
            JsonParser.parseString(raw).takeIf { it.isJsonObject }?.asJsonObject
                ?: return 200 to envelope(CODE_BAD_REQUEST, "body must be a JSON object")
        } catch (e: Exception) {
            return 200 to envelope(CODE_BAD_REQUEST, "body is not JSON")
        }

        val call = Call(this, method, path, query, headers, body, params, token, userId)
        return try {
            route.handler(call).let { 200 to (it as? ByteArray ?: envelope(CODE_SUCCESS, "success", it)) }
        } catch (e: BackendError) {
            200 to envelope(e.code, e.msg)
        } catch (e: Exception) {
            500 to envelope(CODE_SERVER_ERROR, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate { kv ->
            val i = kv.indexOf('=')
            val k = if (i < 0) kv else kv.substring(0, i)
            val v = if (i < 0) "" else kv.substring(i + 1)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }
}

/** "yyyy-MM-dd HH:mm:ss" of now, the date format the app reads. */
internal fun now(): String =
    java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** Page [pageNum] (from 1) of [pageSize] items of [items]; sizes are kept within 1..100. */
internal fun <T> page(items: List<T>, pageNum: Int, pageSize: Int): List<T> {
    val size = pageSize.coerceIn(1, 100)
    val from = ((pageNum.coerceAtLeast(1) - 1).toLong() * size).coerceAtMost(items.size.toLong()).toInt()
    return items.subList(from, minOf(items.size, from + size))
}

/** The string field [name] of this object, null when missing or JSON null. */
internal fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
