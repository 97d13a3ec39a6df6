package com.galdania.scroll.data.api.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One OkHttp client and one Retrofit (Gson) for the whole app. Every request gets the
 * CommonHeaders. The base URL is read from the system property [BACKEND_PROPERTY] (default
 * [DEFAULT_BASE_URL], the backend stand-in on this machine); it is read again on every create,
 * so a changed property takes effect for services created afterwards.
 */
object RetrofitConfig {

    /** System property holding the backend base URL. */
    const val BACKEND_PROPERTY = "scroll.backend"

    const val DEFAULT_BASE_URL = "http://127.0.0.1:8765/"

    private const val CONNECT_TIMEOUT_S = 10L
    private const val READ_TIMEOUT_S = 20L

    val gson: Gson = GsonBuilder().create()

    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
            .writeTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                CommonHeaders.applyTo(builder)
                chain.proceed(builder.build())
            }
            .build()
    }

    /** The base URL in effect now, always ending in "/". */
    val baseUrl: String
        get() {
            val url = System.getProperty(BACKEND_PROPERTY)?.trim().takeUnless { it.isNullOrEmpty() }
                ?: DEFAULT_BASE_URL
            return if (url.endsWith("/")) url else "$url/"
        }

    private val retrofits = ConcurrentHashMap<String, Retrofit>()
    private val services = ConcurrentHashMap<Pair<String, Class<*>>, Any>()

    /** The Retrofit for the current base URL. */
    val retrofit: Retrofit
        get() = baseUrl.let { url ->
            retrofits.getOrPut(url) {
                Retrofit.Builder()
                    .baseUrl(url)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
            }
        }

    /** The ApiService [service] on the current base URL; one instance per URL and interface. */
    fun <T> create(service: Class<T>): T {
        val r = retrofit
        @Suppress("UNCHECKED_CAST")
        return services.getOrPut(r.baseUrl().toString() to service) { r.create(service) as Any } as T
    }

    inline fun <reified T> create(): T = create(T::class.java)

    /** The tool-game services live on the same backend. */
    fun <T> createToolService(service: Class<T>): T = create(service)
}
