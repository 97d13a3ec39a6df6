// Stand-in for the Shumei device-risk SDK (not available to this build). create() hands out a
// device id made on this machine (a UUID kept in SharedPreferences) to the registered callback,
// on the main looper.
package com.ishumei.smantifraud

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object SmAntiFraud {

    private const val PREFS = "standin_shumei"
    private const val KEY_DEVICE_ID = "device_id"

    class SmOption {
        var organization: String? = null
        var appId: String? = null
        var publicKey: String? = null
        var notCollect: Set<String>? = null
    }

    interface IServerSmidCallback {
        fun onSuccess(boxId: String)
        fun onError(errCode: Int)
    }

    @Volatile
    private var callback: IServerSmidCallback? = null

    fun registerServerIdCallback(callback: IServerSmidCallback) {
        this.callback = callback
    }

    /** May run on any thread; returns true, and the callback gets the id on the main looper. */
    fun create(context: Context, option: SmOption): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        val deviceId: String = id
        val target = callback
        if (target != null) {
            Handler(Looper.getMainLooper()).post { target.onSuccess(deviceId) }
        }
        return true
    }
}
