/*
 * Binds ranking entries to rows: ranks 1 to 3 get a medal image in place of the number, an empty
 * avatar falls back to a local head image, and an empty nickname is generated from the user id.
 * setData only swaps the fields, so the caller must call a notify method afterwards. A row click
 * hands the bound position and entry to the OnItemClickListener.
 */
package com.galdania.scroll.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.R
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.common.utils.NicknameGenerator
import com.galdania.scroll.data.model.remote.ranking.RankingData

/** The top list of an AI's intimacy ranking: medal for ranks 1 to 3, else the number. */
class IntimacyRankingAdapter(val mContext: Context) : RecyclerView.Adapter<IntimacyRankingAdapter.MyHolder>() {
    /**
     * Nullable: getItemCount treats null as an empty list.
     */
    var dataBean: List<RankingData>? = listOf()

    /** The AI's gender; the rows use one head image for every gender. */
    var gender = 0

    /** Only replaces the fields; the caller notifies the adapter. */
    fun setData(dataBean: List<RankingData>?, gender: Int) {
        this.dataBean = dataBean
        this.gender = gender
    }

    private var mOnItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: RankingData?)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rankIcon: ImageView = itemView.findViewById(R.id.rankIcon)
        val rankNumber: TextView = itemView.findViewById(R.id.rankNumber)
        val img: ImageView = itemView.findViewById(R.id.img)
        val name: TextView = itemView.findViewById(R.id.name)
        val intimacy: TextView = itemView.findViewById(R.id.intimacy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_intimacy_ranking, parent, false))

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val data = dataBean?.get(position)
        // A medal of 0 means no medal. E.g. rankNo 2 gives ic_yin and hides the number, while
        // rankNo 4 or a null rank gives 0 and shows the number.
        val medal = when (data?.rankNo) { 1 -> R.drawable.ic_jin; 2 -> R.drawable.ic_yin; 3 -> R.drawable.ic_tong; else -> 0 }
        holder.rankIcon.visibility = if (medal != 0) View.VISIBLE else View.GONE
        holder.rankNumber.visibility = if (medal != 0) View.GONE else View.VISIBLE
        if (medal != 0) holder.rankIcon.setImageResource(medal)
        // The number text is set even for medal rows, where its view is hidden.
        holder.rankNumber.text = data?.rankNo.toString()
        if (data?.avatar.isNullOrEmpty()) holder.img.setImageResource(R.drawable.ic_head_img)
        else GlideUtil.loadImage(mContext, data?.avatar, holder.img)
        holder.name.text = data?.userNickname?.takeIf { it.isNotEmpty() } ?: NicknameGenerator.generate(data?.userId)
        holder.intimacy.text = data?.intimacyValue.toString()
        // The listener gets the position captured at bind time, not one read at tap time.
        holder.itemView.setOnClickListener { mOnItemClickListener?.onItemClick(holder.itemView, position, data) }
    }

    override fun getItemCount(): Int = dataBean?.size ?: 0
}
