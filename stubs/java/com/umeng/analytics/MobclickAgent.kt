// Stand-in for the Umeng analytics SDK (not available to this build): nothing is recorded.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {

    fun onKillProcess(context: Context) {
    }
}
