/*
 * Shows a full-screen dialog for picking AI characters. The list is shown with two preselected ids
 * and a type. onCreate inflates the layout and finds the views, then init attaches an
 * AddAIPeopleAdapter. The adapter's sure and lookAds events pass straight on to tipListener. The
 * back button only dismisses the dialog.
 */
package com.galdania.scroll.ui.dialog.scene

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.R
import com.galdania.scroll.data.model.remote.chat.AIDetailsData
import com.galdania.scroll.ui.adapter.scene.AddAIPeopleAdapter

/**
 * 添加AI角色
 */
class AddAIPeopleDialog(
    context: Context,
    aIListDatas:MutableList<AIDetailsData>,
    var selectId1:Int,
    var selectId2:Int,
    var type:String?
) : Dialog(context, R.style.FullScreenDialog) {


    private var recyclerView: RecyclerView?=null
    private var addAIPeopleAdapter: AddAIPeopleAdapter?=null
    private var back: ImageView?=null
    /**
     * The adapter gets a new list made from each item's copy(), so adding or removing entries
     * there leaves the caller's list unchanged.
     */
    private val aIListDatasCopy = aIListDatas.map {
        it.copy()
    }.toMutableList()

    /**
     * Set this before the user taps; while it is null, sure and lookAds events are dropped.
     */
    var tipListener:TipListener?= null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_ai_people)
        recyclerView = findViewById(R.id.recyclerView)
        back = findViewById(R.id.back)
        init()
    }
    private fun init(){
        addAIPeopleAdapter = AddAIPeopleAdapter(context)
        val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = manager
        recyclerView?.adapter = addAIPeopleAdapter
        // The data and both selected ids are set before one notifyDataSetChanged, so the list is
        // drawn once with all of them in place.
        addAIPeopleAdapter?.setData(aIListDatasCopy,type)
        addAIPeopleAdapter?.setSelectId1(selectId1)
        addAIPeopleAdapter?.setSelectId2(selectId2)
        addAIPeopleAdapter?.notifyDataSetChanged()
        addAIPeopleAdapter?.setOnItemClickListener(object:AddAIPeopleAdapter.OnItemClickListener{
            // Plain item clicks do nothing here.
            override fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData) {

            }

            override fun sure(dataBean: AIDetailsData) {
                tipListener?.sure(dataBean)
            }

            override fun lookAds(dataBean: AIDetailsData) {
                tipListener?.lookAds(dataBean)
            }

        })

        back?.setOnClickListener {
            dismiss()
        }
    }
    interface TipListener{
        fun sure(dataBean:AIDetailsData)
        fun lookAds(dataBean:AIDetailsData)
    }
}
