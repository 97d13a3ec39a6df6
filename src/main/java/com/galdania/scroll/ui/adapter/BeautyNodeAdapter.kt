/*
 * Lists the node steps and reads each row's status from BeautyStore at bind time, not from the
 * step list, so the caller must notify the adapter after BeautyStore changes for rows to update. A
 * tap hands the row's index to the listener from setOnStepClick; until one is set, taps do
 * nothing.
 */
package com.galdania.scroll.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.R
import com.galdania.scroll.common.utils.BeautyStore
import com.galdania.scroll.config.BeautyNodeStep
import com.galdania.scroll.databinding.ItemBeautyNodeBinding

/** The node steps, each with its state from BeautyStore: done, loading, or to do (tap). */
class BeautyNodeAdapter(private val context: Context) : RecyclerView.Adapter<BeautyNodeAdapter.Holder>() {

    class Holder(val binding: ItemBeautyNodeBinding) : RecyclerView.ViewHolder(binding.root)

    private var steps: List<BeautyNodeStep> = emptyList()
    private var onStepClick: (Int) -> Unit = {}

    fun setData(data: List<BeautyNodeStep>) {
        steps = data
        notifyDataSetChanged()
    }

    fun setOnStepClick(listener: (Int) -> Unit) {
        onStepClick = listener
    }

    override fun getItemCount() = steps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemBeautyNodeBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val step = steps[position]
        holder.binding.tvStepTitle.text = "${position + 1}. ${step.title}"
        holder.binding.tvStepDesc.text = step.desc
        // Done outranks loading: a step that is both done and the loading step shows as done.
        holder.binding.tvStepStatus.setText(when {
            BeautyStore.isNodeStepDone(position) -> R.string.beauty_step_done
            BeautyStore.getNodeLoadingStep() == position -> R.string.beauty_step_loading
            else -> R.string.beauty_step_todo
        })
        // Done steps get a disabled status label, but the row itself still takes taps.
        holder.binding.tvStepStatus.isEnabled = !BeautyStore.isNodeStepDone(position)
        // The position is read when tapped rather than when bound, so it follows the row if items
        // shift without a rebind.
        holder.binding.root.setOnClickListener { onStepClick(holder.bindingAdapterPosition) }
    }
}
