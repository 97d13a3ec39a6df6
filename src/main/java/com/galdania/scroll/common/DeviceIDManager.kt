/*
 * Collects three device identifiers and hands them to listeners: an OAID from DeviceID, a UMID
 * from UMConfigure, and a boxId from SmAntiFraud. startCollectDeviceId and initUMConfigure start
 * the fetches, and OAID and UMID are first read from SpUtil, with a fresh fetch only when the
 * cached value fails DeviceUtil.isValidIdentity. The get...Async methods answer at once when a
 * valid value is held; otherwise they store the listener so the fetch callback can answer later,
 * and post a delayed check that reports failure if nothing valid arrived. Fetch callbacks, timer
 * threads and the main handler all share the object's fields.
 */
package com.galdania.scroll.common

import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import com.ishumei.smantifraud.SmAntiFraud
import com.umeng.commonsdk.UMConfigure
import com.galdania.scroll.App
import com.galdania.scroll.R
import com.galdania.scroll.common.utils.DeviceUtil
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.common.utils.getMainHandler
import java.util.Timer
import java.util.TimerTask

object DeviceIDManager {
    /**
     * Written from the SmAntiFraud callback and read on the main thread by getBoxIdAsync and its
     * delayed check.
     */
    @Volatile
    private var boxId: String = ""
    private var oaid: String? = null
    internal const val TAG = "DeviceIDManager"
    @JvmField
    var umid: String? = null
    @Volatile
    internal var smRiskListence: SmRiskListence? = null
    internal var oaidListener: OaidListener? = null
    internal var umidListener: UmidListener? = null
    private const val BOX_ID_WAIT_TIMEOUT = 5000L   // boxId 最多等 5 秒
    private const val OAID_WAIT_TIMEOUT = 3000L  // 回调最多等 3 秒
    /**
     * This wait is shorter than the 5000 ms polling window in fetchUmid, so polling can still be
     * running when getUmidAsync reports its timeout.
     */
    private const val UMID_WAIT_TIMEOUT = 3000L  // 回调最多等 3 秒
    /**
     * Set by an OAID error or by the first OAID wait that times out. Once it is true, each later
     * getOaidAsync call fails at once, and nothing here sets it back to false.
     */
    @Volatile
    internal var oaidQueryFailed = false

    fun getBoxId(): String {
        return boxId
    }

    fun setBoxId(boxId: String) {
        this.boxId = boxId
    }

    fun getOaid(): String? {
        return oaid
    }

    fun setOaid(oaid: String?) {
        this.oaid = oaid
    }

    /**
     * The OAID fetch starts before the boxId fetch. The UMID has its own entry point,
     * initUMConfigure.
     */
    fun startCollectDeviceId() {
        // 2.获取oaid
        fetchOaid()
        // 3.获取boxId
        fetchBoxId()
    }

    /**
     * 获取boxId
     */
    fun getBoxIdAsync(boxIdListener: SmRiskListence?) {
        // The field is stored before the validity check, so a boxId that arrives later in
        // fetchBoxId reaches this listener.
        this.smRiskListence = boxIdListener
        if (DeviceUtil.isValidIdentity(boxId)) {
            smRiskListence?.getBoxId(boxId)
            return
        }
        // 情况 2：还没拿到 ，在主线程 post 延迟补偿
        LogUtil.d(TAG, "awaiting boxId get>>>")
        // The delayed check reads the field, so calling cleanListener before 5 s passes silences
        // the timeout callback.
        getMainHandler().postDelayed({
            if (!DeviceUtil.isValidIdentity(boxId)) {
                LogUtil.e(TAG, "getBoxIdAsync -> 等待 boxId 超时，用空值继续")
                smRiskListence?.getBoxId("")
            }
        }, BOX_ID_WAIT_TIMEOUT)
    }

    /**
     * 获取oaid
     */
    fun getOaidAsync(oaidListener: OaidListener?) {
        // The parameter shadows this field below, so the delayed check calls the listener passed
        // here even after cleanListener.
        this.oaidListener = oaidListener
        LogUtil.e(TAG, "getOaidAsync -> oaid=$oaid, oaidQueryFailed=$oaidQueryFailed")
        if (DeviceUtil.isValidIdentity(oaid)) {
            oaidListener?.onSuccess(oaid ?: "")
            return
        }
        // This test is reached only after the validity test has failed.
        if (DeviceUtil.isAllZeros(oaid)) {
            LogUtil.d(TAG, "oaid：$oaid")
            oaidListener?.onError("全是0")
            return
        }
        // 如果已经失败过一次，直接触发 onError，不再等待
        if (oaidQueryFailed) {
            LogUtil.e(TAG, "getOaidAsync -> oaid 已失败，直接回调失败")
            oaidListener?.onError("OAID query failed")
            return
        }

        LogUtil.d(TAG, "awaiting oaid get>>>")
        // If a valid OAID arrives within 3 s, fetchOaid calls onSuccess and this check does
        // nothing. Otherwise it reports the timeout and sets oaidQueryFailed.
        getMainHandler().postDelayed({
            if (!DeviceUtil.isValidIdentity(oaid)) {
                LogUtil.e(TAG, "getOaidAsync -> 等待 oaid 超时，回调失败")
                oaidQueryFailed = true
                oaidListener?.onError("OAID query timeout")
            }
        }, OAID_WAIT_TIMEOUT)
    }

    fun getCacheOaid(): String {
        // This replaces the in-memory OAID with the stored value, or with an empty one when
        // nothing is cached.
        oaid = SpUtil.getStringOrEmpty(App.instance, "KEY_CACHED_OAID")
        return oaid ?: ""
    }

    fun getCacheUmid(): String {
        umid = SpUtil.getStringOrEmpty(App.instance, "KEY_CACHED_UMID")
        return umid ?: ""
    }

    /**
     * 获取oaid
     */
    private fun fetchOaid() {
        // 1、获取缓存的 oaid
        LogUtil.e(TAG, "fetchOaid>>>>>>>")
        getCacheOaid()
        // 2、判断是否需要再获取
        if (DeviceUtil.isValidIdentity(oaid)) {
            return
        }
        // 3、缓存 oaid 为空，再去获取
        DeviceID.getOAID(App.instance, object : IGetter {
            override fun onOAIDGetComplete(id: String?) {
                LogUtil.e(TAG,"getOaid: $id")
                if (DeviceUtil.isValidIdentity(id)) {
                    oaid = id
                    SpUtil.putString(
                        App.instance,
                        "KEY_CACHED_OAID",
                        oaid
                    )
                    // Notifies whichever listener getOaidAsync stored last, if any.
                    oaidListener?.onSuccess(oaid ?: "")
                } else {
                    LogUtil.e(TAG,"getOaid 无效，丢弃")
                    // Clearing the field keeps an earlier invalid value from being reported.
                    oaid = null
                }
            }

            override fun onOAIDGetError(error: Exception?) {
                LogUtil.e(TAG,"getOaid error: ${error?.message}")
                // Any error makes later getOaidAsync calls fail immediately.
                oaidQueryFailed = true   // 标记失败
                LogUtil.e(TAG, "onOAIDGetError -> 通知监听者失败, listener=${oaidListener != null}")
                oaidListener?.onError(error?.message ?: "OAID query failed")
            }
        })
    }

    /**
     * 初始化UMTool,获取umid
     */
    fun initUMConfigure() {
        LogUtil.e("initUMConfigure>>>>>>>")
        try {
            //授权
            UMConfigure.submitPolicyGrantResult(App.instance, true)
            UMConfigure.init(
                App.instance,
                App.instance.resources.getString(R.string.um_appkey),
                App.channel,
                UMConfigure.DEVICE_TYPE_PHONE,
                null
            )
        } catch (e: Exception) {
            LogUtil.e(TAG,"initUMConfigure error: ${e.message}")
            return
        }
        fetchUmid()
    }

    /**
     * 获取umid
     */
    fun getUmidAsync(umidListener: UmidListener?) {
        // As in getOaidAsync, the parameter shadows this field, so the delayed check and the
        // immediate answer use the listener passed in.
        this.umidListener = umidListener
        if (DeviceUtil.isValidIdentity(umid)) {
            umidListener?.onSuccess(umid ?: "")
            return
        }
        LogUtil.d(TAG, "awaiting umid get>>>")
        getMainHandler().postDelayed({
            if (!DeviceUtil.isValidIdentity(umid)) {
                LogUtil.e(TAG, "getUmidAsync -> 等待 umid 超时，回调失败")
                umidListener?.onError("getUmid timeout")
            }
        }, UMID_WAIT_TIMEOUT)
    }

    private fun fetchUmid() {
        // 1、获取缓存 umid
        getCacheUmid()
        // 2、判断是否需要再获取
        if (DeviceUtil.isValidIdentity(umid)) {
            LogUtil.d(TAG, "cache umid: $umid >>>")
            return
        }
        // 轮询间隔200毫秒
        val pollTimer = Timer()
        // Polls at 0, 200, 400 ms and so on. With the 5000 ms stop timer this gives about 25
        // attempts. Callbacks from here run on the Timer thread, not the main thread.
        pollTimer.schedule(object : TimerTask() {
            override fun run() {
                if (getUmid()) {
                    umidListener?.onSuccess(umid ?: "")
                    LogUtil.e("Timer cancel; getUmid success: $umid")
                    // Cancelling both the task and the Timer ends the poll thread after the first
                    // success.
                    cancel()
                    pollTimer.cancel()
                }
            }
        }, 0, 200)

        //设置计时器停止的时间
        val stopTimer = Timer()
        stopTimer.schedule(object : TimerTask() {
            override fun run() {
                // Stops polling after 5 s whatever the outcome. It reports an error only if no
                // valid UMID was stored.
                pollTimer.cancel()
                stopTimer.cancel()
                // 已经拿到 umid 时不再回调超时
                if (!DeviceUtil.isValidIdentity(umid)) {
                    LogUtil.e("Timer cancel; getUmid timeout")
                    umidListener?.onError("getUmid timeout")
                }
            }
        }, 5000L)
    }

    private fun getUmid(): Boolean {
        val umidString: String?
        try {
            umidString = UMConfigure.getUMIDString(App.instance)
        } catch (e: Exception) {
            LogUtil.e(TAG,"getUmid error: ${e.message}")
            return false
        }
        LogUtil.e("getUmid: $umidString")
        if (DeviceUtil.isValidIdentity(umidString)) {
            umid = umidString
            //缓存umid
            SpUtil.putString(App.instance, "KEY_CACHED_UMID", umid)
            return true
        }
        // Clearing the field keeps an earlier invalid value from being reported.
        umid = null
        return false
    }

    private fun fetchBoxId() {
        // The callback is registered before create is called, so a result produced during creation
        // has a receiver.
        SmAntiFraud.registerServerIdCallback(object : SmAntiFraud.IServerSmidCallback {
            override fun onSuccess(boxId: String) {
                LogUtil.e("onSuccess boxId:", boxId)
                val cacheBoxId: String =
                    SpUtil.getString(App.instance, "BOX_ID", "")
                // An id equal to the value stored under BOX_ID is ignored. The field stays
                // unchanged and no listener is called.
                if (DeviceUtil.isValidIdentity(boxId) && boxId != cacheBoxId) {
                    LogUtil.e("回调回启动页:", boxId)
                    this@DeviceIDManager.boxId = boxId
                    smRiskListence?.getBoxId(boxId)
                    // With no listener yet, the stored field lets a later getBoxIdAsync answer
                    // immediately.
                    if (smRiskListence == null) {
                        LogUtil.e("smRiskListence 为空，boxId 已赋值，等待 getBoxIdAsync 补发:", boxId)
                    }
                } else {
                    LogUtil.d("boxId is cacheBoxId")
                }
            }

            override fun onError(errCode: Int) {
                LogUtil.e("设备信息获取失败，onError: $errCode")
            }
        })

        val smOption = SmAntiFraud.SmOption()
        smOption.organization = App.instance.resources.getString(R.string.sm_appid)
        smOption.appId = "default"
        smOption.publicKey = App.instance.resources.getString(R.string.sm_key)
        smOption.notCollect = HashSet()
        // create runs on its own thread, so startCollectDeviceId returns without waiting for it.
        Thread {
            if (!SmAntiFraud.create(App.instance, smOption)) {
                LogUtil.e("数美设备信息:初始化失败")
            }
        }.start()
    }

    /**
     * Clears only the stored fields. Delayed OAID and UMID checks still hold the listeners their
     * callers passed.
     */
    fun cleanListener() {
        smRiskListence = null
        oaidListener = null
        umidListener = null
    }

    /**
     * 数美返回值回调
     */
    interface SmRiskListence {
        /**
         * Receives a valid id, or an empty string when the 5-second wait ends without one.
         */
        fun getBoxId(boxId: String)
    }

    /**
     * oaid回调
     */
    interface OaidListener {
        fun onSuccess(oaid: String)
        /**
         * Called on an all-zero OAID, a fetch error, an earlier failure, or a 3-second timeout.
         */
        fun onError(errorMsg: String)
    }

    /**
     * UMID回调
     */
    interface UmidListener {
        fun onSuccess(umid: String)
        /**
         * Called when the 3-second wait or the 5-second polling window ends without a valid UMID.
         */
        fun onError(errorMsg: String)
    }
}
