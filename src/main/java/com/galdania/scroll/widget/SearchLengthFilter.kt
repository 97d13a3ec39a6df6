package com.galdania.scroll.widget

import android.text.InputFilter
import android.text.Spanned

/** Keeps an input to [maxLength] characters and calls [onExceed] whenever it cuts one off. */
class SearchLengthFilter(maxLength: Int = KEYWORD_MAX_LENGTH, private val onExceed: () -> Unit) :
    InputFilter.LengthFilter(maxLength) {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // LengthFilter answers null when everything fits, else what is left of the input.
        val kept = super.filter(source, start, end, dest, dstart, dend)
        if (kept != null) onExceed()
        return kept
    }

    companion object {
        /** The limit of a search keyword. */
        const val KEYWORD_MAX_LENGTH = 30
    }
}
