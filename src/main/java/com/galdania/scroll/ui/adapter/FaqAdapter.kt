/*
 * Shows FAQ entries whose answers stay hidden until the caller reveals them by id. Revealed ids
 * live in the adapter and outlast setData, so a new list holding an already revealed id shows that
 * answer open.
 */
package com.galdania.scroll.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.data.model.FaqItem
import com.galdania.scroll.databinding.ItemFaqBinding

/** The home FAQ: each answer stays hidden behind its unlock button until [reveal]ed. */
class FaqAdapter : RecyclerView.Adapter<FaqAdapter.Holder>() {

    class Holder(val binding: ItemFaqBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<FaqItem> = emptyList()
    /**
     * Holds FaqItem ids, not positions; revealing the same id twice leaves the set unchanged.
     */
    private val revealed = mutableSetOf<Int>()
    private var onUnlock: ((FaqItem) -> Unit)? = null

    fun setData(list: List<FaqItem>) {
        items = list
        notifyDataSetChanged()
    }

    fun setOnUnlockListener(listener: (FaqItem) -> Unit) {
        onUnlock = listener
    }

    fun reveal(id: Int) {
        revealed += id
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemFaqBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val open = item.id in revealed
        holder.binding.faqQuestion.text = item.question
        holder.binding.faqAnswer.text = item.answer
        // Answer and unlock button are exclusive: open shows the answer and hides the button,
        // closed does the reverse.
        holder.binding.faqAnswer.visibility = if (open) View.VISIBLE else View.GONE
        holder.binding.faqUnlock.visibility = if (open) View.GONE else View.VISIBLE
        // The unlock tap only reports the item; the answer stays hidden until the caller calls
        // reveal with its id.
        holder.binding.faqUnlock.setOnClickListener { onUnlock?.invoke(item) }
    }
}
