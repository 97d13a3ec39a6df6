package com.galdania.scroll.common.utils

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The bold typeface the screens use for their headings, made once off the main thread.
 */
object FontManager {
    @Volatile
    private var bold: Typeface? = null

    fun preload(context: Context) {
        getBold()
    }

    fun getBold(): Typeface = bold ?: Typeface.create(Typeface.DEFAULT, Typeface.BOLD).also { bold = it }
}

/** The TextViews under root whose text style is bold. */
fun collectBoldTextViews(root: View): List<TextView> {
    val out = mutableListOf<TextView>()
    fun walk(v: View) {
        if (v is TextView && v.typeface?.isBold == true) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

fun applyBoldFont(views: List<TextView>) {
    val typeface = FontManager.getBold()
    views.forEach { it.typeface = typeface }
}
