package com.galdania.scroll.widget

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Makes the view [contentHeightPx] plus the status bar tall, with its content padded below the
 * status bar, so its background runs under it.
 */
fun View.extendUnderStatusBar(contentHeightPx: Int) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        v.layoutParams = v.layoutParams.apply { height = contentHeightPx + top }
        v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/** Adds the status bar's height to the view's top padding. */
fun View.padTopForStatusBar() {
    val basePadding = paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        v.setPadding(v.paddingLeft, basePadding + top, v.paddingRight, v.paddingBottom)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}
