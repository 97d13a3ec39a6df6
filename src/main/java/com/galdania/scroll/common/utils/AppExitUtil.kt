package com.galdania.scroll.common.utils

import android.app.Activity
import android.os.Process
import kotlin.system.exitProcess

object AppExitUtil {
    /** Closes every activity of the task, then ends the process. */
    fun exit(activity: Activity) {
        activity.finishAffinity()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }
}
