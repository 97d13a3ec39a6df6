/*
 * Keeps the news games in one mutable list and adds a footer row after them whenever the load
 * state is not IDLE. isFooterPosition drives both the view type and the bind, and the footer is
 * drawn by HomeListAdapter.bindFooter with this adapter's retry callback.
 */
package com.galdania.scroll.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.databinding.ItemLoadFooterBinding
import com.galdania.scroll.databinding.ItemNewsGameBinding
import com.galdania.scroll.model.LoadState
import com.galdania.scroll.model.NewsGameItem

/** The news game grid, with a footer row while a page loads or after it failed. */
class NewsGameAdapter(
    private val onItemClick: (NewsGameItem) -> Unit,
    private val onRetryClick: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val games = mutableListOf<NewsGameItem>()
    private var loadState = LoadState.IDLE

    /**
     * The list is replaced and the view is fully refreshed.
     */
    fun submitList(list: List<NewsGameItem>) {
        games.clear()
        games.addAll(list)
        notifyDataSetChanged()
    }

    fun appendList(list: List<NewsGameItem>) {
        // The new games are inserted from the old size. For example, 8 games plus 4 gives rows 8
        // to 11, and the footer shifts behind them.
        val start = games.size
        games.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    /**
     * A full refresh lets the footer row appear, vanish or change its text.
     */
    fun setLoadState(state: LoadState) {
        loadState = state
        notifyDataSetChanged()
    }

    /**
     * Any position from the game count onward is the footer; with 8 games, position 8 is the
     * footer.
     */
    fun isFooterPosition(position: Int): Boolean = position >= games.size

    /**
     * For example, 8 games with a FAILED state give 9 rows.
     */
    override fun getItemCount(): Int = games.size + if (loadState != LoadState.IDLE) 1 else 0

    override fun getItemViewType(position: Int): Int = if (isFooterPosition(position)) TYPE_FOOTER else TYPE_GAME

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = if (viewType == TYPE_GAME) {
            ItemNewsGameBinding.inflate(inflater, parent, false).root
        } else ItemLoadFooterBinding.inflate(inflater, parent, false).root
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // The footer branch returns early, so games[position] is read only for positions below the
        // game count.
        if (isFooterPosition(position)) {
            HomeListAdapter.bindFooter(ItemLoadFooterBinding.bind(view), loadState, onRetryClick)
            return
        }
        val game = games[position]
        val b = ItemNewsGameBinding.bind(view)
        b.tvGameName.text = game.gameName
        GlideUtil.loadImage(view.context, game.gameIcon, b.ivGameIcon)
        // The click listener is set again on each bind, so a recycled view reports the game it now
        // shows.
        view.setOnClickListener { onItemClick(game) }
    }

    private companion object {
        const val TYPE_GAME = 0
        const val TYPE_FOOTER = 1
    }
}
