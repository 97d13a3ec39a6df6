package com.galdania.scroll.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Asks for the next page when a downward scroll brings the last rows into view. */
class LoadMoreScrollListener(private val onLoadMore: () -> Unit) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // Posted: the list must not change inside its own scroll callback.
        if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - PRELOAD_ROWS) recyclerView.post { onLoadMore() }
    }

    private companion object {
        const val PRELOAD_ROWS = 3
    }
}
