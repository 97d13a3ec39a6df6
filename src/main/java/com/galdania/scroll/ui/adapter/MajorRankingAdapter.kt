/*
 * Shows items in list order, each title prefixed with its 1-based place, so the numbering comes
 * from the position and not from the item. The class is open so another list can reuse the same
 * rows. setData replaces the list and redraws every row.
 */
package com.galdania.scroll.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.data.model.MajorRankingItem
import com.galdania.scroll.databinding.ItemCollegeTextBinding

/** A numbered list of majors (or schools) with their notes. */
open class MajorRankingAdapter : RecyclerView.Adapter<MajorRankingAdapter.Holder>() {

    class Holder(val binding: ItemCollegeTextBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<MajorRankingItem> = emptyList()

    fun setData(list: List<MajorRankingItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemCollegeTextBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // E.g. position 0 with the name X shows "1. X".
        holder.binding.itemTitle.text = "${position + 1}. ${items[position].name}"
        holder.binding.itemDesc.text = items[position].desc
    }
}
