/*
 * Holds the home rows in one mutable list beside a load state. The list can be replaced or
 * appended to, and a footer row is added after the last item whenever the state is not IDLE. Any
 * position at or past the item count is the footer. The view holders are plain wrappers, so each
 * bind builds its ViewBinding again from the item view. The footer binding lives in the companion
 * object so that NewsGameAdapter can reuse it.
 */
package com.galdania.scroll.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.R
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.databinding.ItemHomeAppBinding
import com.galdania.scroll.databinding.ItemHomeBannerBinding
import com.galdania.scroll.databinding.ItemLoadFooterBinding
import com.galdania.scroll.model.HomeItem
import com.galdania.scroll.model.LoadState

/** The home list: the banner, the apps and, while a page loads or after it failed, a footer row. */
class HomeListAdapter(
    private val onAppClick: (HomeItem.AppEntry) -> Unit,
    private val onBannerClick: () -> Unit,
    private val onRetry: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<HomeItem>()
    private var loadState = LoadState.IDLE

    /**
     * The whole list is replaced and the view is fully refreshed.
     */
    fun updateData(newItems: List<HomeItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun appendEntries(newItems: List<HomeItem>) {
        // The start is taken before adding. For example, with 10 items and 5 new ones, rows 10 to
        // 14 are inserted, and a footer that was at 10 moves to 15.
        val start = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(start, newItems.size)
    }

    /**
     * A full refresh is needed because the footer row can appear, disappear or change its text.
     */
    fun setLoadState(state: LoadState) {
        loadState = state
        notifyDataSetChanged()
    }

    private fun hasFooter() = loadState != LoadState.IDLE

    /**
     * For example, 10 items while a page loads give 11 rows, and 10 items in IDLE give 10 rows.
     */
    override fun getItemCount(): Int = items.size + if (hasFooter()) 1 else 0

    override fun getItemViewType(position: Int): Int = when {
        // The footer check comes first so that items[position] is never read past the end.
        position >= items.size -> TYPE_FOOTER
        items[position] is HomeItem.Banner -> TYPE_BANNER
        else -> TYPE_APP
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = when (viewType) {
            TYPE_BANNER -> ItemHomeBannerBinding.inflate(inflater, parent, false).root
            TYPE_APP -> ItemHomeAppBinding.inflate(inflater, parent, false).root
            else -> ItemLoadFooterBinding.inflate(inflater, parent, false).root
        }
        // The holder keeps only the view; no binding is cached in it.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // getOrNull gives null for the footer position, which sends it to the footer branch.
        when (val item = items.getOrNull(position)) {
            is HomeItem.Banner -> {
                val b = ItemHomeBannerBinding.bind(view)
                b.tvBannerTitle.text = item.title
                // The banner image is loaded only when a URL is present.
                item.imageUrl?.let { GlideUtil.loadImage(view.context, it, b.ivBanner) }
                view.setOnClickListener { onBannerClick() }
            }
            is HomeItem.AppEntry -> {
                val b = ItemHomeAppBinding.bind(view)
                b.tvAppName.text = item.name
                GlideUtil.loadImage(view.context, item.iconUrl, b.ivAppIcon)
                // The listener is set again on each bind, so a recycled view calls back with its
                // current item.
                view.setOnClickListener { onAppClick(item) }
            }
            null -> bindFooter(ItemLoadFooterBinding.bind(view), loadState, onRetry)
        }
    }

    companion object {
        private const val TYPE_BANNER = 0
        private const val TYPE_APP = 1
        private const val TYPE_FOOTER = 2

        /** Loading text while a page loads; after a failure, the retry text, which retries on a tap. */
        fun bindFooter(footer: ItemLoadFooterBinding, state: LoadState, onRetry: () -> Unit) {
            // Every state except FAILED shows the loading text.
            val failed = state == LoadState.FAILED
            footer.root.setText(if (failed) R.string.list_retry else R.string.list_loading)
            // Passing null removes a retry listener that an earlier FAILED bind left on a reused
            // footer view.
            footer.root.setOnClickListener(if (failed) View.OnClickListener { onRetry() } else null)
        }
    }
}
