/*
 * Downloads the image bytes with the shared OkHttp client on a new thread, writes them into a new
 * MediaStore image row, then hands the outcome to the main thread. Any exception along the way is
 * caught, logged and shown as the failure toast, including a null url, a non-success status, a
 * missing body or a failed insert.
 */
package com.galdania.scroll.common.utils

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.galdania.scroll.R
import com.galdania.scroll.common.ToastUtil
import com.galdania.scroll.data.api.config.RetrofitConfig
import okhttp3.Request
import kotlin.concurrent.thread

/** Saves a wallpaper image to the gallery through MediaStore. */
object WallpaperSaveUtil {

    private const val TAG = "WallpaperSaveUtil"

    /** Downloads [url] off the main thread and inserts it into MediaStore; [onSaved] runs on the main thread once saved. */
    fun saveToGallery(context: Context, url: String?, title: String?, onSaved: () -> Unit) {
        val resolver = context.applicationContext.contentResolver
        thread {
            val saved = try {
                val request = Request.Builder().url(url!!).build()
                // use closes the response even when check throws; a missing Content-Type header is
                // stored as image/png.
                val (bytes, mime) = RetrofitConfig.okHttpClient.newCall(request).execute().use {
                    check(it.isSuccessful) { "HTTP ${it.code}" }
                    it.body!!.bytes() to (it.header("Content-Type") ?: "image/png")
                }
                val values = ContentValues().apply {
                    // The millisecond suffix keeps repeated saves of one title apart, e.g.
                    // "wallpaper_<millis>" when title is null.
                    put(MediaStore.Images.Media.DISPLAY_NAME, "${title ?: "wallpaper"}_${System.currentTimeMillis()}")
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    // RELATIVE_PATH is only put from Android Q on; older versions insert without
                    // it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                resolver.openOutputStream(uri)!!.use { it.write(bytes) }
                true
            } catch (e: Exception) {
                LogUtil.e(TAG, "saveToGallery -> $url failed: ${e.message}", e)
                false
            }
            // Only a successful save triggers onSaved.
            mainHandler.post {
                ToastUtil.showMessage(if (saved) R.string.wallpaper_saved else R.string.wallpaper_save_failed)
                if (saved) onSaved()
            }
        }
    }
}
