/*
 * Lists AI characters with avatar, name and intimacy, and gives each row two actions. A row tap
 * reports the position and entry through onItemClick, and a tap on the sure label reports only the
 * AI's id as a string through sure. setData only replaces the list, so the caller must notify the
 * adapter.
 */
package com.galdania.scroll.ui.adapter.rank

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.R
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.data.model.remote.chat.AIDetailsData

/** The AI characters to pick a ranking from; "选择" reports the row's AI id through sure. */
class SelectAIAdapter(val mContext: Context) : RecyclerView.Adapter<SelectAIAdapter.MyHolder>() {
    var dataBean: List<AIDetailsData>? = listOf()

    /** Only replaces the list; the caller notifies the adapter. */
    fun setData(dataBean: List<AIDetailsData>?) {
        this.dataBean = dataBean
    }

    private var mOnItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData)
        fun sure(aiId: String)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img: ImageView = itemView.findViewById(R.id.img)
        val aiName: TextView = itemView.findViewById(R.id.aiName)
        val intimacy: TextView = itemView.findViewById(R.id.intimacy)
        val sure: TextView = itemView.findViewById(R.id.sure)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_select_ai, parent, false))

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // The !! relies on getItemCount returning 0 for a null list, so binding only happens while
        // dataBean holds items.
        val data = dataBean!![position]
        GlideUtil.loadImage(mContext, data.avatar, holder.img)
        holder.aiName.text = data.aiName
        holder.intimacy.text = mContext.getString(R.string.ranking_intimacy_of, data.intimacyValue)
        // The row listener gets the position captured at bind time.
        holder.itemView.setOnClickListener { mOnItemClickListener?.onItemClick(holder.itemView, position, data) }
        holder.sure.setOnClickListener { mOnItemClickListener?.sure(data.id.toString()) }
    }

    override fun getItemCount(): Int = dataBean?.size ?: 0
}
