// Stand-in for the Umeng analytics SDK (not available to this build). Setup calls do nothing;
// getUMIDString hands out an id made on this machine (a UUID kept in SharedPreferences).
package com.umeng.commonsdk

import android.content.Context
import java.util.UUID

object UMConfigure {

    const val DEVICE_TYPE_PHONE = 1

    private const val PREFS = "standin_umeng"
    private const val KEY_UMID = "umid"

    fun preInit(context: Context, appkey: String?, channel: String?) {
    }

    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
    }

    fun init(context: Context, appkey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
    }

    fun getUMIDString(context: Context): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_UMID, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_UMID, id).apply()
        }
        return id
    }
}
