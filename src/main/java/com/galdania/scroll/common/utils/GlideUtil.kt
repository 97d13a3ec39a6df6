/*
 * Loads images into ImageViews with Glide, tied to the given context, with an optional callback
 * for when an image is shown.
 */
package com.galdania.scroll.common.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

object GlideUtil {
    /** Loads a URL into the view; onLoaded runs once the image is shown. */
    fun loadImage(context: Context, url: String?, view: ImageView, onLoaded: (() -> Unit)? = null) {
        val request = Glide.with(context).load(url)
        // Without a callback, the request skips the listener entirely.
        if (onLoaded == null) {
            request.into(view)
            return
        }
        request.listener(object : RequestListener<Drawable> {
            // Returning false lets Glide handle the failure in its usual way; onLoaded does not
            // run on failure.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean) = false

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                onLoaded()
                // Returning false lets Glide still put the drawable into the view after onLoaded
                // runs.
                return false
            }
        }).into(view)
    }

    fun loadGif(context: Context, resId: Int, view: ImageView) {
        Glide.with(context).asGif().load(resId).into(view)
    }
}
