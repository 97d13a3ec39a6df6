/*
 * Turns a payment callback intent into one integer code: 0 for success, -2 for cancel, -1 by
 * default, or a numeric code taken as is. handleIntent reads the extras first. A recognised URI
 * query parameter then overrides that value. The code is posted to DouyinPayResultHolder and the
 * activity finishes, whether it was launched fresh or reused.
 */
package com.galdania.scroll.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galdania.scroll.common.utils.LogUtil

/**
 * 抖音支付结果回调 Activity。
 * 解析 extras 或 URI 中的结果码，发布到 [DouyinPayResultHolder] 后关闭。
 */
abstract class DYPayEntryBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see this callback instead of the
        // one that first launched the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // -1 stays if no key is recognised or parsing throws before any assignment.
        var errCode = -1
        val bundle = intent?.extras
        val data = intent?.data

        try {
            if (bundle != null) {
                // Int.MIN_VALUE marks a missing key, so a real 0 still counts. pay_result wins
                // over errCode, and the "result" string is read only when neither int key is
                // present.
                val payResult = bundle.getInt("pay_result", Int.MIN_VALUE)
                val errCodeCand = bundle.getInt("errCode", Int.MIN_VALUE)
                when {
                    payResult != Int.MIN_VALUE -> errCode = payResult
                    errCodeCand != Int.MIN_VALUE -> errCode = errCodeCand
                    else -> {
                        val resultStr = bundle.getString("result")
                        if (resultStr != null) errCode = parseResultCode(resultStr)
                    }
                }
            }
            // If both sources are present, the URI wins. Within the URI, errCode is checked before
            // result, and result before status.
            if (data != null) {
                val resultParam = data.getQueryParameter("result")
                val errCodeParam = data.getQueryParameter("errCode")
                val statusParam = data.getQueryParameter("status")
                when {
                    !errCodeParam.isNullOrBlank() -> {
                        // A non-numeric errCode such as "abc" keeps the earlier value, and result
                        // and status are then not checked.
                        errCodeParam.toIntOrNull()?.let { errCode = it }
                    }
                    !resultParam.isNullOrBlank() -> {
                        errCode = parseResultCode(resultParam)
                    }
                    !statusParam.isNullOrBlank() -> {
                        errCode = parseResultCode(statusParam) }
                }
            }
        } catch (e: Exception) {
            // The code is still posted after an exception, holding whatever value was set before
            // it.
            LogUtil.e(TAG, "handleIntent 异常: ${e.message}", e)
        }
        LogUtil.d(TAG, "handleIntent: errCode=$errCode, uri=${data}")
        // postValue lets this publish from any thread; observers get the value on the main thread.
        DouyinPayResultHolder.result.postValue(errCode)
        finish()
    }

    private fun parseResultCode(result: String): Int {
        return when {
            // Matching ignores case, so "Success" gives 0, "USER_CANCEL" gives -2, and "1" gives
            // -1.
            result.equals("success", true) || result.equals("SUCCESS", true) || result == "0" -> 0
            result.equals("cancel", true) || result.equals("CANCEL", true) || result.equals("user_cancel", true) -> -2
            else -> -1
        }
    }

    companion object {
        private const val TAG = "DYPayEntry"
    }
}
