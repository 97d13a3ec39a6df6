/*
 * Counts successful message sends and app background/foreground switches to decide when the
 * new-user gift dialog pops up a second and a third time. Trigger flags and the send counter
 * persist through SpUtil, while the two background flags are only in memory. The foreground path
 * needs onAppBackground, then onAppForeground, then onActivityResumed, in that order. Both
 * triggers go through checkNewUserGiftPurchasable, which shows the dialog on the main dispatcher
 * only if the package is unpurchased or the query throws.
 */
package com.galdania.scroll.manage

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.galdania.scroll.App
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.adaction.IntersAdStateDelegate
import com.galdania.scroll.ad.adaction.NativeAdStateDelegate
import com.galdania.scroll.common.utils.LogUtil
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.data.repository.ContentRepository
import com.galdania.scroll.ui.dialog.NewUserGiftDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 新用户礼物大礼包全局调度器。
 *
 * 触发规则:
 *   1. 首次礼包已展示、第二次未触发时，统计消息发送次数；
 *      第 3 条消息发送成功后标记第二次触发，并在礼包可购买时弹出 NewUserGiftDialog（type = 0）
 *   2. 用户切到后台后重新回到前台，且第二次已触发、第三次未触发时，
 *      在下一个 resumed 的 Activity 上标记第三次触发，并在礼包可购买时弹出（type = 1）
 *
 * 是否可购买由服务端的购买状态决定，查询失败时也会弹出。
 */
class NewUserGiftManage {

    companion object {

        /**
         * 当前展示的新用户礼物 Dialog。
         * 关闭 Dialog 时置回 null。
         */
        var currentGiftDialog: NewUserGiftDialog? = null

        // ─── 内存级状态 ────────────────

        /**
         * App 是否真正进过后台。
         * 初始值 false；onAppBackground() 置 true；onAppForeground() 处理完毕重置 false。
         * 保证 app 切前台瞬间才弹出 Dialog，而非仅 Activity 重建时。
         */
        private var hasGoneBackground = false

        /**
         * 后台唤醒时符合触发条件，等待任意 resumed Activity 展示。
         * onAppForeground() 置 true；onActivityResumed() 展示后重置 false。
         */
        private var pendingForegroundShow = false

        // ─── 发消息调用 ─────────────────────────

        /**
         * 在消息发送成功后调用。
         */
        fun onChatSendSuccess(activity: Activity) {
            if (!SpUtil.getBoolean(activity, "key_new_user_gift_shown", false)) return
            if (SpUtil.getBoolean(activity, "key_new_user_gift_second_shown", false)) return

            // Worked example: from a stored 0, the first send stores 1 and the second stores 2.
            // The third gives 3, which reaches SEND_COUNT_THRESHOLD, so the counter goes back to 0
            // and the second trigger fires.
            val current = SpUtil.getInt(activity, "key_new_user_gift_send_count", 0) + 1
            if (current < SEND_COUNT_THRESHOLD) {
                SpUtil.putInt(activity, "key_new_user_gift_send_count", current)
                return
            }
            SpUtil.putInt(activity, "key_new_user_gift_send_count", 0)

            // The flag is written before the async purchase check. If the package is already
            // bought or missing, the second trigger is still used up and this counter never runs
            // again.
            SpUtil.putBoolean(activity, "key_new_user_gift_second_shown", true)
            checkNewUserGiftPurchasable(activity) { showGiftDialog(activity, 0) }
        }

        /** App 进入后台时调用。用于区分"切后台"与"重建"。 */
        fun onAppBackground() { hasGoneBackground = true }

        /**
         * App 回到前台时调用。
         *
         * 只有 [hasGoneBackground] 为 true（确实切过后台）才继续检测。
         * 判断条件满足（第 2 次已触发，第 3 次未触发）→ 设置 [pendingForegroundShow]，
         * 等待 onActivityResumed 展示 Dialog。
         */
        fun onAppForeground(context: Context) {
            // Resetting here means a repeated foreground call without a new background call does
            // nothing.
            if (!hasGoneBackground) return
            hasGoneBackground = false

            // 第二次触发已发生 且 第三次触发未发生 → 后台唤醒触发新用户礼物
            if (SpUtil.getBoolean(context, "key_new_user_gift_second_shown", false) &&
                !SpUtil.getBoolean(context, "key_new_user_gift_third_shown", false)) {
                // Only a flag is set because no Activity is at hand yet. The dialog waits for the
                // next onActivityResumed call.
                pendingForegroundShow = true
            }
        }

        /**
         * 在每个 Activity 的 onResumed 中调用。
         */
        fun onActivityResumed(activity: Activity) {
            if (!pendingForegroundShow) return
            // A finishing Activity leaves the flag pending, so the next resumed Activity can take
            // it.
            if (activity.isFinishing) return

            pendingForegroundShow = false

            // 先标记第三次状态，防 Dialog 异步请求期间重建重复弹
            SpUtil.putBoolean(activity, "key_new_user_gift_third_shown", true)
            checkNewUserGiftPurchasable(activity) { showGiftDialog(activity, 1) }
        }

        // ─── 内部：展示礼物 Dialog ───────────────────────────────────────────────

        private const val SEND_COUNT_THRESHOLD = 3

        private fun showGiftDialog(activity: Activity, type: Int) {
            // The activity may have been left while the purchase check ran.
            if (activity.isFinishing || activity.isDestroyed) return
            val dialog = NewUserGiftDialog(activity, type)
            // Both close() and button() set this back to null.
            currentGiftDialog = dialog
            dialog.setTipListener(object : NewUserGiftDialog.TipListener {
                override fun close() {
                    currentGiftDialog = null
                    // Closing the dialog shows an interstitial ad through the shared ads view
                    // model, with App.isVIP passed along to AdShowManager.
                    AdShowManager.showIntersAd(activity, object :
                        IntersAdStateDelegate(App.adsViewModel, AdTrigger.CP_DIALOG_CLOSE_SHOW_INTERS.value) {},App.isVIP)
                }

                override fun button(type: Int) {
                    // The button path dismisses the dialog itself before moving on to
                    // goToVipPayForNewUserGift.
                    dialog.dismiss()
                    currentGiftDialog = null

                    goToVipPayForNewUserGift(activity)
                }

                override fun showNativeAdView(nativeAdView: FrameLayout?) {
                    AdShowManager.showNativeAd(activity, nativeAdView!!, object :
                        NativeAdStateDelegate(App.adsViewModel, AdTrigger.CP_TIP_DIALOG_BOTTOM.value) {},App.isVIP)
                }

            })
            dialog.show()
        }

        // ─── VIP 支付 ────────────────────────────────────────────────────────────

        /**
         * 查询新用户礼包的购买状态：
         * 礼包未被购买，或查询出错时，回调 [onPurchasable]。
         */
        fun checkNewUserGiftPurchasable(activity: Activity, onPurchasable: () -> Unit) {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // With no package entry there is nothing to buy, so the callback is skipped
                    // and no dialog appears.
                    val packageData = ContentRepository().memberPackageList("giftNewUser").firstOrNull()
                        ?: return@launch
                    val purchaseData = ContentRepository().giftNewUserPurchaseStatus(packageData.id)
                    // Any nonzero purchased count, not just 1, counts as already bought.
                    if (purchaseData.purchasedCount != 0L) return@launch
                    onPurchasable()
                } catch (e: Exception) {
                    LogUtil.e("NewUserGiftManage", "giftNewUserPurchaseStatus error", e)
                    // Errors fall through to the callback, so a failed request does not suppress
                    // the dialog.
                    onPurchasable()
                }
            }
        }


        fun goToVipPayForNewUserGift(activity: Activity) {
        }

    }

}
