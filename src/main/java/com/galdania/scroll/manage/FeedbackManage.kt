/*
 * Opens the feedback dialog and passes its events on to every listener held in one shared
 * companion list. Listeners receive show() right after the dialog is shown. They later receive
 * close(), or sure() with the dialog's three strings, whenever the dialog reports them.
 */
package com.galdania.scroll.manage

import android.content.Context
import com.galdania.scroll.ui.dialog.FeedbackDialog

class FeedbackManage {

    companion object {
        /**
         * Shared by all callers. A listener stays registered until it is removed, and adding the
         * same one twice makes it receive each event twice.
         */
        val feedbackListeners: MutableList<FeedbackListener> = mutableListOf()


        fun addFeedbackListener(listener: FeedbackListener) {
            feedbackListeners.add(listener)
        }

        fun removeFeedbackListener(listener: FeedbackListener) {
            feedbackListeners.remove(listener)
        }

        // 显示反馈弹窗，并把弹窗事件转发给所有监听者
        fun showFeedbackDialog(context: Context){
            val feedbackDialog = FeedbackDialog(context)

            feedbackDialog.setTipListener(object : FeedbackDialog.TipListener{
                override fun close() {
                    feedbackListeners.forEach {
                        it.close()
                    }
                }

                override fun sure(
                    peopleStr: String,
                    sceneStr: String,
                    halloffameStr: String
                ) {
                    feedbackListeners.forEach {
                        it.sure(peopleStr, sceneStr, halloffameStr)
                    }
                }
            })
            feedbackDialog.show()

            feedbackListeners.forEach {
                it.show()
            }
        }

    }

    interface FeedbackListener{
        fun sure(peopleStr: String, sceneStr: String, halloffameStr: String)
        fun close()
        fun show()
    }
}
