/*
 * Shows a list of AIDetailsData as rows with an avatar, an intimacy level name, and either a
 * select button or an ad-unlock entry. Selection comes from the two ids that callers set in
 * selectId1 and selectId2. The unlock threshold comes from the stage in AppDataManager's intimacy
 * config whose code equals the type given to setData. Taps are passed to OnItemClickListener,
 * which has to be set before rows are bound.
 */
package com.galdania.scroll.ui.adapter.scene

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galdania.scroll.R
import com.galdania.scroll.common.utils.GlideUtil
import com.galdania.scroll.common.utils.IntimacyConfigUtil
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.model.remote.chat.AIDetailsData

class AddAIPeopleAdapter(val mContext: Context) :
    RecyclerView.Adapter<AddAIPeopleAdapter.MyHolder>() {
    var selectId1 = 0
    var selectId2 = 0
    var dataBean: List<AIDetailsData>? = listOf<AIDetailsData>()

    var type: String? = ""

    /**
     * Replaces the list and stage code without notifying the adapter, so callers need a notify
     * call afterwards for the rows to redraw.
     */
    fun setData(dataBean: List<AIDetailsData>?, type: String?) {
        this.dataBean = dataBean
        this.type = type
    }

    //点击事件
    private var mOnItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener?) {
        this.mOnItemClickListener = mOnItemClickListener
    }

    /**
     * onItemClick fires for a tap anywhere on the row, sure fires for the select button only while
     * the item is unselected, and lookAds fires for the ad entry.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData?)
        fun sure(dataBean: AIDetailsData?)
        fun lookAds(dataBean: AIDetailsData?)
    }

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var img: ImageView = itemView.findViewById(R.id.img)
        var xin: ImageView = itemView.findViewById(R.id.xin)

        var intimacy: TextView = itemView.findViewById(R.id.intimacy)
        var sure: TextView = itemView.findViewById(R.id.sure)
        var lookAds: LinearLayout = itemView.findViewById(R.id.lookAds)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_add_ai_people, parent, false)
        return MyHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // This only runs while the list is non-null, because a null list gives an item count of 0.
        val data: AIDetailsData? = dataBean?.get(position)

        GlideUtil.loadImage(mContext, data?.avatar, holder.img)

        Log.d("AddAIPeopleAdapter", "onBindViewHolder: ${data?.intimacyValue}")

        // A null intimacy value is read as 0, and a missing config entry leaves the label empty.
        holder.intimacy.text =
            IntimacyConfigUtil.getIntimacyConfig(data?.intimacyValue ?: 0)?.name ?: ""

        val intimacyConfig = IntimacyConfigUtil.getIntimacyConfig(data?.intimacyValue ?: 0)

        Log.d("AddAIPeopleAdapter", "onBindViewHolder: ${intimacyConfig?.threshold}")

        val intimacyConfigData = AppDataManager.intimacyConfigData

        // If there is no config or no stage matches type, the threshold is Int.MAX_VALUE, so every
        // unselected row shows the ad entry. With a threshold of 50, an intimacy of 50 needs an ad
        // and an intimacy of 51 does not.
        val threshold: Int = (intimacyConfigData?.stages?.firstOrNull { it.code == type })?.threshold ?: Int.MAX_VALUE

        val select = data != null && (selectId1 == data.id || selectId2 == data.id)
        // An unselected item whose intimacy does not exceed the stage threshold has to be unlocked by an ad
        val needShowAd = (data?.intimacyValue ?: 0) <= threshold

        holder.sure.text = if (select) "已选择" else "选择"
        holder.sure.isSelected = select

        // Selected rows and rows above the threshold get the select button and ic_xin. All other
        // rows get the ad entry and ic_xin_false.
        if (select || !needShowAd) {
            holder.lookAds.visibility = View.GONE
            holder.sure.visibility = View.VISIBLE
            holder.xin.setImageResource(R.drawable.ic_xin)
        } else {
            holder.lookAds.visibility = View.VISIBLE
            holder.sure.visibility = View.GONE
            holder.xin.setImageResource(R.drawable.ic_xin_false)
        }

        // Handlers are attached only if a listener exists at bind time, so rows bound before
        // setOnItemClickListener stay without handlers until they are bound again. The position
        // passed is the one captured at bind time.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener {
                mOnItemClickListener!!.onItemClick(
                    holder.itemView,
                    position,
                    data
                )
            }
            holder.sure.setOnClickListener {
                // Taps on an already selected item are ignored, so sure is never reported twice
                // for the same selection.
                if (holder.sure.isSelected) {
                    return@setOnClickListener
                }
                mOnItemClickListener!!.sure(data)
            }
            holder.lookAds.setOnClickListener {
                mOnItemClickListener!!.lookAds(data)
            }

        }
    }

    override fun getItemCount(): Int {
        return dataBean?.size ?: 0
    }

}
