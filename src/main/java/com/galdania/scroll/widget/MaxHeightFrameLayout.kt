/*
 * Caps the height a FrameLayout measures to, by rewriting the height measure spec before
 * FrameLayout measures.
 */
package com.galdania.scroll.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A FrameLayout that never grows taller than the height given to [setMaxHeightPx]. */
class MaxHeightFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Int.MAX_VALUE means no cap until setMaxHeightPx is called.
     */
    private var maxHeight = Int.MAX_VALUE

    fun setMaxHeightPx(px: Int) {
        // The new cap only applies on the next measure, hence the layout request.
        maxHeight = px
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        // An UNSPECIFIED parent, or a parent size above the cap, becomes AT_MOST maxHeight.
        // Example: cap 600, parent EXACTLY 900 → AT_MOST 600, so the content decides up to 600.
        // Parent EXACTLY 400 passes through unchanged.
        val spec = if (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        } else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, spec)
    }
}
