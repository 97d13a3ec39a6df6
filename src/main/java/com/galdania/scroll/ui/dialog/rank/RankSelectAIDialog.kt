/*
 * Shows a full-screen dialog for choosing one AI character in the ranking. onCreate inflates the
 * layout and finds the views, then init attaches a SelectAIAdapter. The adapter gets the given
 * list itself, not a copy, and the dialog forwards the adapter's sure(aiId) to tipListener. The
 * back button only dismisses the dialog.
 */
package com.galdania.scroll.ui.dialog.rank

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.R
import com.galdania.scroll.data.model.remote.chat.AIDetailsData
import com.galdania.scroll.ui.adapter.rank.SelectAIAdapter

//排行榜中选择AI角色
class RankSelectAIDialog(
    context: Context,
    var aIListDatas:List<AIDetailsData>
) : Dialog(context, R.style.FullScreenDialog) {


    /**
     * These are null until onCreate assigns them, which is why init uses safe calls.
     */
    private var recyclerView: RecyclerView?=null
    private var selectAIAdapter: SelectAIAdapter?=null
    private var back: ImageView?=null

    /**
     * While this is null, a sure event from the adapter is dropped.
     */
    var tipListener:TipListener?= null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rank_select_ai)
        recyclerView = findViewById(R.id.recyclerView)
        back = findViewById(R.id.back)
        init()
    }
    private fun init(){
        selectAIAdapter = SelectAIAdapter(context)
        val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = manager
        recyclerView?.adapter = selectAIAdapter
        // The list is passed unchanged, so it shows whatever the caller's list holds at this
        // point.
        selectAIAdapter?.setData(aIListDatas)
        selectAIAdapter?.notifyDataSetChanged()
        selectAIAdapter?.setOnItemClickListener(object:SelectAIAdapter.OnItemClickListener{
            override fun onItemClick(view: View?, position: Int, dataBean: AIDetailsData) {

            }

            override fun sure(aiId:String) {
                tipListener?.sure(aiId)
            }

        })

        // Back only closes the dialog, and tipListener is not told.
        back?.setOnClickListener {
            dismiss()
        }
    }
    interface TipListener{
        fun sure(aiId:String?)
    }
}
