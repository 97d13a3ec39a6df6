/*
 * Runs a simulated tuning progress in a centered dialog. It counts 0 to 100, one step per 100 ms,
 * pauses at 50 for a rewarded ad, and holds 100 for 400 ms before calling onCompleted with the
 * stored game name and URL. One main-thread Handler drives loadStep and doneRunnable. The loading
 * and adInterrupted flags and the nullable dialog views are shared state; start sets them up, and
 * stopTickerAndDismiss, dismissLoading and release clear them. The owner should call release when
 * it goes away so no posted step outlives it.
 */
package com.galdania.scroll.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdHelper
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.common.AdEntryBanner
import com.galdania.scroll.common.ToastUtil

/**
 * 游戏环境调教：调教加载 → 50% 激励广告 → 100% 完成。
 */
class GameTuneFlowController(
    private val context: Context,
    private val onCompleted: (gameName: String, gameUrl: String?) -> Unit,
) {
    companion object {
        private const val TUNE_POPUP_ID = 7
        private const val LOAD_STEP_DELAY = 100L
        private const val AD_TRIGGER_PROGRESS = 50
        private const val DONE_HOLD_MS = 400L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var loadingDialog: Dialog? = null
    private var percentText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var gameName: String = ""
    private var gameUrl: String? = null
    private var progress = 0
    private var loading = false
    private var adInterrupted = false
    private var feedAdContainer: ViewGroup? = null

    /**
     * Each tick adds one and redraws; at exactly 50 it stops rescheduling itself and waits for the
     * ad, and only deliverReward posts it again, so the count resumes at 51. With the 100 ms delay
     * a run takes about 10 s plus ad time.
     */
    private val loadStep = object : Runnable {
        override fun run() {
            // A step posted after the dialog closed, e.g. by deliverReward, sees loading false and
            // does nothing.
            if (!loading) return
            progress++
            renderProgress()
            when {
                progress == AD_TRIGGER_PROGRESS -> {
                    showRewardAd()
                }
                progress >= 100 -> {
                    onReached100()
                }
                else -> handler.postDelayed(this, LOAD_STEP_DELAY)
            }
        }
    }

    /**
     * Runs DONE_HOLD_MS after 100%, so the full bar stays visible briefly before the dialog closes
     * and the caller is told.
     */
    private val doneRunnable = Runnable {
        dismissLoading()
        showToast(R.string.tune_done_entering_toast)
        onCompleted(gameName, gameUrl)
    }

    fun start(
        gameName: String,
        gameUrl: String?,
        iconUrl: String? = null,
    ) {
        // A start call while the tuning dialog is showing is ignored, so only one run is active.
        if (loadingDialog?.isShowing == true) return
        this.gameName = gameName
        this.gameUrl = gameUrl
        // Drops a completion still pending from a previous run so it cannot close this new dialog.
        handler.removeCallbacks(doneRunnable)

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_tune_semi, null)
        dialogView.tag = TUNE_POPUP_ID
        dialogView.findViewById<TextView>(R.id.tvLaunchTitle)?.text =
            context.getString(R.string.tune_loading_title_format, gameName)
        dialogView.findViewById<TextView>(R.id.tvLaunchStatus)?.text =
            context.getString(R.string.tune_loading_status)
        iconUrl?.takeIf { it.isNotBlank() }?.let { url ->
            dialogView.findViewById<ImageView>(R.id.ivTuneGameIcon)?.let { icon ->
                Glide.with(context).load(url).placeholder(R.drawable.bg_placeholder_icon).into(icon)
            }
        }
        percentText = dialogView.findViewById(R.id.tvLaunchPercent)
        progressBar = dialogView.findViewById(R.id.progressLaunch)
        // Reset per run so a touch on the progress area does not retry an ad before the 50% pause.
        adInterrupted = false

        attachOutsideTapHandler(dialogView)
        dialogView.findViewById<View>(R.id.tuneProgressTouch)?.setOnClickListener {
            onProgressTouch()
        }

        // cancelOnOutsideTap stays false because attachOutsideTapHandler does that job. The
        // trailing lambda is onCancel, run when the dialog is cancelled (e.g. by back press); it
        // stops the ticker and shows the paused toast.
        loadingDialog = DialogHelper.showCenterSheet(
            context,
            dialogView,
            DialogHelper.DIM_LOADING_SHEET,
        ) {
            stopTickerAndDismiss()
            showToast(R.string.tune_paused_toast)
        }

        feedAdContainer = dialogView.findViewById(R.id.flTuneFeedAdContainer)
        // The feed ad is only loaded when the context is an Activity; otherwise the container
        // stays empty.
        feedAdContainer?.let { container ->
            (context as? Activity)?.let { activity ->
                AdHelper.showFeedAd(
                    activity,
                    container,
                    AdTrigger.TUNE_ENV_DIALOG_FEED.value,
                )
            }
        }

        startTicker()
    }

    /**
     * Clears every runnable and message on this instance's handler, then hides the ad banner and
     * the dialog.
     */
    fun release() {
        loading = false
        handler.removeCallbacksAndMessages(null)
        AdEntryBanner.dismiss()
        dismissLoading()
    }

    fun isShowing(): Boolean = loadingDialog?.isShowing == true

    /**
     * Uses the same bounds test as DialogHelper's outside-tap listener. Here an outside
     * ACTION_DOWN stops the run and dismisses rather than cancels, so the onCancel lambda does not
     * also run.
     */
    private fun attachOutsideTapHandler(root: View) {
        val card = (root as? ViewGroup)?.getChildAt(0) ?: return
        val feedContainer = root.findViewById<View>(R.id.flTuneFeedAdContainer)
        root.setOnTouchListener { _, event ->
            if (event.actionMasked != MotionEvent.ACTION_DOWN) return@setOnTouchListener false
            val insideCard = event.x >= card.left && event.x <= card.right &&
                event.y >= card.top && event.y <= card.bottom
            val insideFeed = feedContainer?.let { f ->
                event.x >= f.left && event.x <= f.right &&
                    event.y >= f.top && event.y <= f.bottom
            } ?: false
            if (!insideCard && !insideFeed) {
                stopTickerAndDismiss()
                showToast(R.string.tune_paused_toast)
                return@setOnTouchListener true
            }
            false
        }
    }

    private fun startTicker() {
        // Every run begins from 0, and the first step follows after LOAD_STEP_DELAY.
        progress = 0
        loading = true
        renderProgress()
        handler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    private fun stopTickerAndDismiss() {
        loading = false
        handler.removeCallbacks(loadStep)
        handler.removeCallbacks(doneRunnable)
        // Cleared so an interrupted state from this run cannot trigger an ad retry in the next
        // one.
        adInterrupted = false
        dismissLoading()
    }

    private fun dismissLoading() {
        // The ad container is released before the dialog goes. The view fields are nulled so later
        // renderProgress calls write nothing.
        AdHelper.releaseAdContainer(feedAdContainer)
        feedAdContainer = null
        loadingDialog?.dismiss()
        loadingDialog = null
        percentText = null
        progressBar = null
    }

    private fun renderProgress() {
        percentText?.text = "$progress%"
        progressBar?.progress = progress
    }

    private fun onProgressTouch() {
        // Taps retry the ad only after it was closed early or failed to show; during normal
        // loading they do nothing.
        if (adInterrupted) showRewardAd()
    }

    private fun onReached100() {
        loading = false
        // loading is cleared so no further steps run while doneRunnable waits.
        handler.postDelayed(doneRunnable, DONE_HOLD_MS)
    }

    private fun showRewardAd() {
        adInterrupted = false
        // Without an Activity, no ad is shown and the count stays at 50.
        val activity = context as? Activity ?: return
        AdEntryBanner.show(R.string.tune_ad_loading_toast)
        AdHelper.showRewardAd(
            activity = activity,
            triggerKey = AdTrigger.TUNE_ENV_DIALOG_REWARD.value,
            onRewardEarned = { deliverReward() },
            onAdDismiss = { interruptAd() },
            onShowFail = { interruptAd() },
        )
    }

    /**
     * Called when the ad is closed or fails to show; the count stays at 50 until a tap on the
     * progress area calls showRewardAd again.
     */
    private fun interruptAd() {
        AdEntryBanner.dismiss()
        adInterrupted = true
        showToast(R.string.tune_ad_incomplete_toast)
    }

    private fun deliverReward() {
        AdEntryBanner.dismiss()
        showToast(R.string.tune_ad_done_toast)
        handler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    private fun showToast(resId: Int) {
        ToastUtil.showShort(resId)
    }
}
