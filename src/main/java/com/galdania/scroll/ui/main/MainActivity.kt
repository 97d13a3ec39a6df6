/*
 * Runs the home screen: it sets up the toolbar entries, a paged list fed by MainViewModel and a
 * bottom feed ad, then chains modal popups that share one loading popup and one main-thread
 * Handler. Each loading flow counts progress from 0 to 100 in 100 ms ticks, pauses at 50 for a
 * rewarded ad whose reward callback reposts the ticker, and at 100 opens the next popup for its
 * LoadingKind. The chains are search → result → widen → searchFixDialog, and tune → options sheet
 * → initialize → initFixDialog, while the launch flow opens the search popup 5000 ms later.
 * Closing either of the last popups kills the process. Home interstitial and
 * return-from-background ads wait while any popup, the ticker or a handover hold is active, and
 * are released as the popups close.
 */
package com.galdania.scroll.ui.main

import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.InputFilter
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdHelper
import com.galdania.scroll.ad.AdSdkBootstrap
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad1.support.RewardSettleGate
import com.galdania.scroll.adapter.HomeListAdapter
import com.galdania.scroll.common.AdEntryBanner
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.GameScriptParser
import com.galdania.scroll.data.GameTuneOptionsProvider
import com.galdania.scroll.databinding.ActivityGameMainBinding
import com.galdania.scroll.dialog.DialogHelper
import com.galdania.scroll.dialog.TuneOptionsSheet
import com.galdania.scroll.ui.news.NewsActivity
import com.galdania.scroll.widget.extendUnderStatusBar
import com.galdania.scroll.widget.LoadMoreScrollListener
import com.galdania.scroll.widget.MaxHeightFrameLayout
import com.galdania.scroll.widget.SearchLengthFilter
import kotlin.system.exitProcess

/**
 * Home page: toolbar entries, the home list, a bottom feed ad and the
 * loading / search / tune popups that are driven by rewarded ads.
 */
class MainActivity : BaseActivity<ActivityGameMainBinding, BaseViewModel>() {

    /** Kind of the loading popup currently running (decides texts, layout and ad triggers). */
    private enum class LoadingKind {
        /**
         * NONE means no loading flow is running. The reward and dialog-feed lookups map it to the
         * launch triggers so that every `when` stays total.
         */
        NONE,
        LAUNCH,
        RESOURCE_SEARCH,
        WIDEN_SEARCH,
        GAME_TUNE,
        INITIALIZE
    }

    /**
     * Every tick, handover and background check goes through this main-looper handler, so all
     * state below is touched only on the main thread. The named runnables are removed by identity
     * in stopLoadingTickerAndDismiss, startLoadingFlow and onDestroy.
     */
    private val loadHandler = Handler(Looper.getMainLooper())

    /**
     * Assigned in initView before the observers are attached and before loadHomeData runs. Being
     * lateinit, any earlier access throws.
     */
    private lateinit var mainViewModel: MainViewModel

    /**
     * Set by startLoadingFlow and reset to NONE by whichever path ends or pauses the flow, after
     * that path has read it. onLoadingProgressTouch ignores taps while it is NONE.
     */
    private var loadingKind = LoadingKind.NONE
    /** Loading progress (0-100). */
    private var progress = 0
    /** Whether the progress ticker is running. */
    private var loading = false
    /**
     * Saved by startGameTuneFlow and read by showTuneOptionsSheet once the tune loading finishes.
     * A null name stops the sheet from opening.
     */
    private var lastTuneGameName: String? = null
    /**
     * Raw script handed to GameScriptParser. Null or unparsable content makes the sheet use
     * GameTuneOptionsProvider instead.
     */
    private var lastTuneScript: String? = null
    /** Set when the rewarded ad was cancelled or failed; touching the progress retries the ad. */
    private var adInterrupted = false
    /**
     * Non-null only while a loading popup exists. While it is showing, startLoadingFlow refuses to
     * start another flow.
     */
    private var loadingPopup: Dialog? = null
    /**
     * Like the other popup references, this is read by isAnyBusinessDialogShowing, which checks
     * isShowing rather than non-null.
     */
    private var searchDialog: Dialog? = null
    private var searchResultDialog: Dialog? = null
    private var searchFixDialog: Dialog? = null
    private var initFixDialog: Dialog? = null
    /**
     * Cleared from the sheet's own onDismiss callback, not by this activity.
     */
    private var tuneOptionsSheet: TuneOptionsSheet? = null
    /**
     * These two views belong to the current loading popup and are nulled on dismiss, so
     * renderLoadingProgress turns into a no-op through its safe calls.
     */
    private var loadingPercentText: TextView? = null
    private var loadingProgressBar: ProgressBar? = null
    /** Full-screen container of the splash ad shown when returning from background. */
    internal var splashAdContainer: ViewGroup? = null
    /**
     * The trimmed keyword of the last accepted search. It prefills the search popup when it is
     * reopened from the toolbar or after a cancelled search loading, and it fills the widen-search
     * title.
     */
    private var lastSearchKeyword = ""
    /**
     * Read by performResourceSearch and cleared by dismissSearchDialog.
     */
    private var searchInputView: EditText? = null
    /** Set while a finished loading popup waits to hand over to the next popup. */
    private var transitionLocked = false
    /** Loading kind the current rewarded ad belongs to. */
    private var adFlowKind = LoadingKind.NONE
    /**
     * Kept so showActivateGuide can skip a second copy and onDestroy can dismiss it.
     */
    private var activateDialog: Dialog? = null
    /**
     * Feed ad container inside the activation guide. It is released before the dialog is
     * dismissed.
     */
    private var activateAdContainer: ViewGroup? = null
    /** Prevents starting the activation rewarded ad twice. */
    internal var activateAdPlaying = false
    /**
     * Set only by markBackgroundRunnable and consumed by the next onResume to decide on the splash
     * ad.
     */
    private var isInBackground = false
    /**
     * Set by the bottom feed ad's close callback. The ad is requested again on the next onResume,
     * not immediately.
     */
    private var bottomFeedAdClosed = false
    /**
     * Only one popup feed ad container is tracked at a time. Each showDialogFeedAd call replaces
     * it, and releaseDialogFeedAd frees it and clears it.
     */
    private var dialogFeedAdContainer: FrameLayout? = null

    /**
     * Built in setupRecyclerView. The observers in observeViewModel rely on it, so that setup must
     * run first.
     */
    private lateinit var homeListAdapter: HomeListAdapter

    /** Advances the progress by 1 every 100ms; shows the rewarded ad at 50% and finishes at 100%. */
    private val loadStep = object : Runnable {
        // At 100 ms per tick, progress reaches 50 after about 5 s. That tick shows the ad and does
        // not repost, so the bar holds at 50% until deliverAdReward posts loadStep again, and 100
        // follows about 5 s later.
        override fun run() {
            // If a flow was stopped while a tick or a late ad reward was queued, this check makes
            // the queued run end without advancing.
            if (!loading) return
            progress += 1
            renderLoadingProgress()
            when {
                // The ad fires only on the tick that lands exactly on 50. Later ticks start at 51,
                // so a resumed ticker never shows it again.
                progress == AD_TRIGGER_PROGRESS -> showRewardAd()
                // Reaching 100 does not repost, which ends the ticker. onLoadingReached100 then
                // picks the follow-up for the current kind.
                progress >= 100 -> onLoadingReached100()
                else -> loadHandler.postDelayed(this, LOAD_STEP_DELAY)
            }
        }
    }

    /**
     * Runs LAUNCH_DONE_HOLD_MS after the launch flow hits 100. It closes the popup by hand instead
     * of calling stopLoadingTickerAndDismiss, so loadingKind stays LAUNCH. It then schedules the
     * search popup 5000 ms later, and startLoadingFlow cancels that if another flow starts in
     * between.
     */
    private val launchDoneRunnable = Runnable {
        releaseDialogFeedAd()
        loadingPopup?.dismiss()
        loadingPopup = null
        loadingPercentText = null
        loadingProgressBar = null
        loadHandler.postDelayed(openSearchDialogRunnable, SEARCH_POPUP_OPEN_DELAY)
    }
    /**
     * Opens the search popup with no prefill. It is referenced inside launchDoneRunnable only when
     * that runs, so the declaration order of the two properties does not matter.
     */
    private val openSearchDialogRunnable = Runnable { showResourceSearchDialog() }

    /**
     * Runs after the tune hold. stopLoadingTickerAndDismiss posts the deferred-ad check, and the
     * sheet is opened in this same message, so the posted check finds the sheet showing and keeps
     * the home ad deferred.
     */
    private val tuneOpenOptionsRunnable = Runnable {
        transitionLocked = false
        stopLoadingTickerAndDismiss()
        loadingKind = LoadingKind.NONE
        showTuneOptionsSheet()
    }

    /**
     * Same handover as the tune one. initFixDialog is already showing by the time the deferred-ad
     * check posted by stopLoadingTickerAndDismiss runs.
     */
    private val initDoneRunnable = Runnable {
        transitionLocked = false
        stopLoadingTickerAndDismiss()
        loadingKind = LoadingKind.NONE
        showInitFixDialog()
    }

    /** Marks the app as backgrounded once its process is no longer visible; otherwise keeps polling. */
    private val markBackgroundRunnable = object : Runnable {
        // Polls every BACKGROUND_CONFIRM_DELAY_MS for as long as the process stays visible, for
        // example while NewsActivity covers this screen. onStart removes it, so returning here
        // ends the polling without marking the app as in the background.
        override fun run() {
            if (!isAppProcessVisible()) {
                isInBackground = true
                Log.d(TAG, "APP\u9000\u5230\u540e\u53f0\uff0c\u6807\u8bb0isInBackground=true")
            } else {
                loadHandler.postDelayed(this, BACKGROUND_CONFIRM_DELAY_MS)
            }
        }
    }

    /**
     * The value becomes the loading popup's view tag, and showDialogFeedAd only prints it in a log
     * line. The values do not overlap the *_POPUP_ID tags used by the other popups.
     */
    private fun popupTag(kind: LoadingKind): Int = when (kind) {
        LoadingKind.LAUNCH -> 1
        LoadingKind.RESOURCE_SEARCH -> 3
        LoadingKind.WIDEN_SEARCH -> 5
        LoadingKind.GAME_TUNE -> TUNE_POPUP_ID
        LoadingKind.INITIALIZE -> INIT_POPUP_ID
        LoadingKind.NONE -> 0
    }

    /**
     * Tune and initialize have their own layouts. Launch and both searches share the launch
     * layout, so they share its view ids too.
     */
    private fun loadingLayoutRes(kind: LoadingKind): Int = when (kind) {
        LoadingKind.GAME_TUNE -> R.layout.dialog_tune_semi
        LoadingKind.INITIALIZE -> R.layout.dialog_init_semi
        else -> R.layout.dialog_launch_semi
    }

    /**
     * Picks the view whose click retries an interrupted rewarded ad. The tune and init layouts
     * share the tuneProgressTouch id.
     */
    private fun progressTouchId(kind: LoadingKind): Int =
        if (kind == LoadingKind.GAME_TUNE || kind == LoadingKind.INITIALIZE) {
            R.id.tuneProgressTouch
        } else {
            R.id.launchProgressTouch
        }

    /**
     * A null result for NONE makes showRewardAd skip the entry banner.
     */
    private fun adEnterToastRes(kind: LoadingKind): Int? = when (kind) {
        LoadingKind.LAUNCH -> R.string.launch_ad_loading_toast
        LoadingKind.RESOURCE_SEARCH, LoadingKind.WIDEN_SEARCH -> R.string.search_ad_loading_toast
        LoadingKind.GAME_TUNE -> R.string.tune_ad_loading_toast
        LoadingKind.INITIALIZE -> R.string.init_ad_loading_toast
        LoadingKind.NONE -> null
    }

    /**
     * Used only for the rewarded ad shown at 50%. NONE falls back to the launch trigger.
     */
    private fun adRewardTrigger(kind: LoadingKind): AdTrigger = when (kind) {
        LoadingKind.LAUNCH -> AdTrigger.LAUNCH_LOAD_REWARD
        LoadingKind.RESOURCE_SEARCH -> AdTrigger.RESOURCE_SEARCH_REWARD
        LoadingKind.WIDEN_SEARCH -> AdTrigger.WIDEN_SEARCH_REWARD
        LoadingKind.GAME_TUNE -> AdTrigger.TUNE_ENV_DIALOG_REWARD
        LoadingKind.INITIALIZE -> AdTrigger.TUNE_OPTIONS_INIT_REWARD
        LoadingKind.NONE -> AdTrigger.LAUNCH_LOAD_REWARD
    }

    /**
     * Feed ad trigger for the loading popup's own ad container. It is chosen once, when
     * startLoadingFlow opens the popup.
     */
    private fun dialogFeedTrigger(kind: LoadingKind): AdTrigger = when (kind) {
        LoadingKind.LAUNCH -> AdTrigger.LAUNCH_LOAD_DIALOG_FEED
        LoadingKind.RESOURCE_SEARCH -> AdTrigger.RESOURCE_SEARCH_DIALOG_FEED
        LoadingKind.WIDEN_SEARCH -> AdTrigger.WIDEN_SEARCH_DIALOG_FEED
        LoadingKind.GAME_TUNE -> AdTrigger.TUNE_ENV_DIALOG_FEED
        LoadingKind.INITIALIZE -> AdTrigger.INIT_DIALOG_FEED
        LoadingKind.NONE -> AdTrigger.LAUNCH_LOAD_DIALOG_FEED
    }

    /**
     * Toast for a rewarded ad that failed or was not completed. Both search kinds share one
     * string, and NONE reuses the tune string.
     */
    private fun adIncompleteToastRes(kind: LoadingKind): Int = when (kind) {
        LoadingKind.LAUNCH -> R.string.launch_ad_incomplete_toast
        LoadingKind.RESOURCE_SEARCH, LoadingKind.WIDEN_SEARCH -> R.string.search_ad_incomplete_toast
        LoadingKind.GAME_TUNE -> R.string.tune_ad_incomplete_toast
        LoadingKind.INITIALIZE -> R.string.init_ad_incomplete_toast
        LoadingKind.NONE -> R.string.tune_ad_incomplete_toast
    }

    /**
     * Only INITIALIZE has a separate cancel message. Every other kind shows its incomplete message
     * when the ad is cancelled too.
     */
    private fun adCancelToastRes(kind: LoadingKind): Int = when (kind) {
        LoadingKind.INITIALIZE -> R.string.init_ad_cancel_toast
        else -> adIncompleteToastRes(kind)
    }

    /**
     * Used after an outside tap pauses a flow. A null result for NONE means no toast.
     */
    private fun pauseToastRes(kind: LoadingKind): Int? = when (kind) {
        LoadingKind.LAUNCH -> R.string.launch_paused_toast
        LoadingKind.RESOURCE_SEARCH, LoadingKind.WIDEN_SEARCH -> R.string.search_paused_toast
        LoadingKind.GAME_TUNE -> R.string.tune_paused_toast
        LoadingKind.INITIALIZE -> R.string.init_paused_toast
        LoadingKind.NONE -> null
    }

    override fun getViewBinding(): ActivityGameMainBinding = ActivityGameMainBinding.inflate(layoutInflater)

    /**
     * AdSdkBootstrap.start runs before setupBottomAd and preloadAds make their first ad requests.
     * The observers are attached before loadHomeData, so the first emission reaches the adapter.
     */
    override fun initView() {
        Log.d(TAG, "\u3010\u7b2c\u4e8c\u9875\u8def\u7531\u3011\u7b2c\u4e8c\u9875 MainActivity \u5df2\u52a0\u8f7d")
        // Scoped to this activity through ViewModelProvider.
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        // Let the toolbar background extend under the status bar
        binding.toolbar.extendUnderStatusBar((TOOLBAR_HEIGHT_DP * resources.displayMetrics.density).toInt())
        setupToolbarEntries()
        setupRecyclerView()
        AdSdkBootstrap.start(this)
        setupBottomAd()
        AdHelper.preloadAds(this)
        observeViewModel()
        // Passes the package name as the load argument. The retry callback in setupRecyclerView
        // passes the same value.
        mainViewModel.loadHomeData(packageName)
        // The guide is posted at GUIDE_SHOW_DELAY_MS (500 ms), before the interstitial check at
        // 1000 ms. When the guide is showing at that point, the interstitial is deferred until
        // dismissActivateGuide releases it.
        scheduleActivateGuideIfNeeded()
        // Coming from the pre-home ad page skips the first home interstitial
        if (!intent.getBooleanExtra(EXTRA_SKIP_HOME_INTERSTITIAL, false)) {
            // The delayed check goes through showHomeInterstitialWhenIdle, so a popup or flow that
            // is still busy at 1000 ms turns the ad into a deferred one.
            loadHandler.postDelayed({ showHomeInterstitialWhenIdle() }, HOME_INTERSTITIAL_DELAY_MS)
        } else {
            Log.d(TAG, "\u4ece\u524d\u7f6e\u5e7f\u544a\u9875\u8fdb\u5165\u9996\u9875\uff0c\u8df3\u8fc7\u9996\u6b21\u9996\u9875\u63d2\u5c4f")
        }
    }

    /** Whether this app's process is at least visible; any lookup failure counts as backgrounded. */
    private fun isAppProcessVisible(): Boolean {
        // Lower importance values mean more visible, so `<= IMPORTANCE_VISIBLE` accepts foreground
        // and visible processes. A null process list, a missing entry for this package or a thrown
        // exception all yield false.
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val importance = am.runningAppProcesses
                ?.firstOrNull { it.processName == packageName }?.importance
            importance != null &&
                    importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        } catch (e: Exception) {
            Log.w(TAG, "\u67e5\u8be2\u8fdb\u7a0b\u53ef\u89c1\u6027\u5931\u8d25\uff0c\u6309\u5df2\u5207\u540e\u53f0\u5904\u7406", e)
            false
        }
    }

    /**
     * Cancels a pending background check, so a stop followed by a start within 1000 ms never
     * counts as going to the background.
     */
    override fun onStart() {
        super.onStart()
        loadHandler.removeCallbacks(markBackgroundRunnable)
    }

    override fun onStop() {
        super.onStop()
        // Confirm the background state after a delay to avoid false positives
        loadHandler.removeCallbacks(markBackgroundRunnable)
        // Example: stop at 0 ms, check at 1000 ms. If the process is invisible by then, the flag
        // is set. Otherwise markBackgroundRunnable keeps polling until it is invisible or onStart
        // cancels it.
        loadHandler.postDelayed(markBackgroundRunnable, BACKGROUND_CONFIRM_DELAY_MS)
    }

    /**
     * The splash ad is shown only after a confirmed background period. If a flow is busy, it is
     * turned into deferredHomeAdPending, and releaseDeferredHomeAdIfIdle later shows an
     * interstitial in its place, not a splash.
     */
    override fun onResume() {
        super.onResume()
        if (isInBackground) {
            isInBackground = false
            if (isBusinessFlowBusy()) {
                deferredHomeAdPending = true
                Log.d(TAG, "\u5207\u56de\u524d\u53f0\u7684\u5f00\u5c4f\u5e7f\u544a\u63a8\u8fdf\uff1a\u4e1a\u52a1\u5f39\u7a97/\u52a0\u8f7d\u6d41\u7a0b\u4ecd\u5728\u8fdb\u884c")
            } else {
                Log.d(TAG, "APP\u5207\u56de\u524d\u53f0\uff0c\u5c55\u793a\u524d\u540e\u53f0\u5207\u6362\u5f00\u5c4f\u5e7f\u544a")
                showSplashAdOnForeground()
            }
        }
        // Requests the bottom feed ad again only when it was closed earlier. The flag is cleared
        // first so one close leads to one new request.
        if (bottomFeedAdClosed) {
            bottomFeedAdClosed = false
            Log.d(TAG, "\u8fd4\u56de\u9996\u9875\uff1a\u5e95\u90e8\u4fe1\u606f\u6d41\u5e7f\u544a\u5df2\u88ab\u5173\u95ed\uff0c\u91cd\u65b0\u62c9\u8d77")
            requestBottomFeedAd()
        }
    }

    /** Shows the app-switch splash ad in a temporary full-screen container that is removed afterwards. */
    private fun showSplashAdOnForeground() {
        // Without a content root, no splash ad is shown. The white full-screen container is added
        // last, so it draws above the home UI until the ad's completion callback removes it.
        val root = findViewById<ViewGroup>(android.R.id.content) ?: return
        val adContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(android.graphics.Color.WHITE)
        }
        root.addView(adContainer)
        splashAdContainer = adContainer
        // Used only in the log line below.
        val screenHeight = resources.displayMetrics.heightPixels
        Log.d(TAG, "\u5c55\u793a\u524d\u540e\u53f0\u5207\u6362\u5f00\u5c4f\u5e7f\u544a height=$screenHeight")
        AdHelper.showSplashAd(this, adContainer, AdTrigger.APP_SWITCH_SPLASH.value) {
            root.removeView(adContainer)
            splashAdContainer = null
        }
    }

    /**
     * Covers all seven popup references. Checking isShowing means a stale reference to a dismissed
     * dialog does not count as busy.
     */
    private fun isAnyBusinessDialogShowing(): Boolean =
        loadingPopup?.isShowing == true ||
                searchDialog?.isShowing == true ||
                searchResultDialog?.isShowing == true ||
                searchFixDialog?.isShowing == true ||
                tuneOptionsSheet?.isShowing == true ||
                initFixDialog?.isShowing == true ||
                activateDialog?.isShowing == true

    /**
     * `loading` stays true while the ticker is paused at 50 waiting for the ad, and
     * transitionLocked covers the 400 ms tune and init holds. After launchDoneRunnable closes the
     * launch popup, nothing counts as busy during the 5000 ms before the search popup opens.
     */
    private fun isBusinessFlowBusy(): Boolean =
        isAnyBusinessDialogShowing() || loading || transitionLocked

    /** Set when a home ad was postponed because a business popup or loading flow was busy. */
    private var deferredHomeAdPending = false

    /**
     * Called once from the delayed post in initView. When busy, it only raises the flag and leaves
     * it to the popup close paths to release it.
     */
    private fun showHomeInterstitialWhenIdle() {
        if (isBusinessFlowBusy()) {
            deferredHomeAdPending = true
            Log.d(TAG, "\u9996\u9875\u63d2\u5c4f\u63a8\u8fdf\uff1a\u4e1a\u52a1\u5f39\u7a97/\u52a0\u8f7d\u6d41\u7a0b\u4ecd\u5728\u8fdb\u884c")
        } else {
            showHomeInterstitialAd()
        }
    }

    /**
     * Called from the close paths of popups and flows. Both the flag and the busy state are
     * checked again inside the post. For example, stopLoadingTickerAndDismiss followed by
     * showSearchResultDialog in the same call leaves the result dialog showing when the post runs,
     * so the ad stays deferred.
     */
    private fun releaseDeferredHomeAdIfIdle() {
        if (!deferredHomeAdPending) return
        // Post so that dismissed dialogs and loading state are settled first
        loadHandler.post {
            if (deferredHomeAdPending && !isBusinessFlowBusy()) {
                deferredHomeAdPending = false
                Log.d(TAG, "\u4e1a\u52a1\u5f39\u7a97\u5df2\u5168\u90e8\u5173\u95ed\uff0c\u8865\u5f39\u9996\u9875\u63d2\u5c4f")
                showHomeInterstitialAd()
            }
        }
    }

    /**
     * Used for both the first interstitial and every deferred home ad. The close callback is
     * empty.
     */
    private fun showHomeInterstitialAd() {
        Log.d(TAG, "\u5c55\u793a\u9996\u9875\u63d2\u5c4f\u5e7f\u544a")
        AdHelper.showInterstitialAd(this, AdTrigger.HOME_INTERS.value, { })
    }

    /**
     * `loading` is cleared first, so a loadStep already dequeued but not yet run does nothing.
     * Then every named runnable is removed, every popup dismissed and every tracked ad container
     * released before super.onDestroy.
     */
    override fun onDestroy() {
        loading = false
        loadHandler.removeCallbacks(loadStep)
        loadHandler.removeCallbacks(launchDoneRunnable)
        loadHandler.removeCallbacks(openSearchDialogRunnable)
        loadHandler.removeCallbacks(tuneOpenOptionsRunnable)
        loadHandler.removeCallbacks(initDoneRunnable)
        releaseDialogFeedAd()
        loadingPopup?.dismiss()
        searchDialog?.dismiss()
        searchResultDialog?.dismiss()
        searchFixDialog?.dismiss()
        tuneOptionsSheet?.dismiss()
        tuneOptionsSheet = null
        initFixDialog?.dismiss()
        initFixDialog = null
        // Hides an entry banner that a rewarded ad flow may have left visible.
        AdEntryBanner.dismiss()
        AdHelper.releaseAdContainer(activateAdContainer)
        activateAdContainer = null
        activateDialog?.dismiss()
        activateDialog = null
        loadHandler.removeCallbacks(markBackgroundRunnable)
        // Remove a splash ad container still attached to the content view
        splashAdContainer?.let { container ->
            findViewById<ViewGroup>(android.R.id.content)?.removeView(container)
        }
        splashAdContainer = null
        // Releases the bottom feed ad set up in setupBottomAd.
        AdHelper.releaseAdContainer(binding.layoutAdSdk)
        super.onDestroy()
    }

    /**
     * The resource entry reopens the search popup prefilled with the last accepted keyword. The
     * news entry starts NewsActivity, which stops this activity but keeps the process visible.
     */
    private fun setupToolbarEntries() {
        binding.layoutMoreResource.setOnClickListener {
            showResourceSearchDialog(lastSearchKeyword)
        }
        binding.layoutNews.setOnClickListener {
            startActivity(Intent(this, NewsActivity::class.java))
        }
    }

    /**
     * An app click starts the tune flow with the entry's name, icon and script. A banner click
     * starts the launch flow, retry reloads the first page, and reaching the list end asks the
     * view model for the next page.
     */
    private fun setupRecyclerView() {
        homeListAdapter = HomeListAdapter(
            onAppClick = { appEntry ->
                startGameTuneFlow(appEntry.name, appEntry.iconUrl, appEntry.script)
            },
            onBannerClick = { startLaunchFlow() },
            onRetry = { mainViewModel.retry(packageName) }
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = homeListAdapter
        binding.recyclerView.addOnScrollListener(
            LoadMoreScrollListener { mainViewModel.loadNextPage() }
        )
    }

    /**
     * homeItems replaces the whole list and jumps back to the top, while appendItems adds a page.
     * An error message is shown once and then cleared, so an observer that becomes active again
     * does not toast the same value twice.
     */
    private fun observeViewModel() {
        mainViewModel.homeItems.observe(this) { items ->
            homeListAdapter.updateData(items)
            binding.recyclerView.scrollToPosition(0)
        }
        mainViewModel.appendItems.observe(this) { newItems ->
            homeListAdapter.appendEntries(newItems)
        }
        mainViewModel.loadState.observe(this) { state ->
            homeListAdapter.setLoadState(state)
        }
        // Observed with an empty body, so loading state has no visible effect here.
        mainViewModel.isLoading.observe(this) { }
        mainViewModel.error.observe(this) { msg ->
            msg?.let {
                showToast(getString(R.string.list_load_failed_toast, it))
                mainViewModel.clearError()
            }
        }
    }

    private fun setupBottomAd() {
        // The ad's height is capped at MAX_FEED_AD_HEIGHT_DP. For example, 160 dp at density 2.75
        // gives 440 px.
        binding.layoutAdSdk.setMaxHeightPx((MAX_FEED_AD_HEIGHT_DP * resources.displayMetrics.density).toInt())
        // Keep the bottom ad above the system navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(binding.layoutAdSdk) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // Pads the container by the system bars' bottom inset. Returning CONSUMED stops its
            // children from applying the same inset again.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Requests an inset pass right away so the padding is set before the first ad arrives.
        ViewCompat.requestApplyInsets(binding.layoutAdSdk)
        requestBottomFeedAd()
    }

    /**
     * Shared by the first setup and by the reload on onResume. The close callback only raises
     * bottomFeedAdClosed.
     */
    private fun requestBottomFeedAd() {
        Log.d(TAG, "\u8bf7\u6c42\u5e95\u90e8\u4fe1\u606f\u6d41\u5e7f\u544a")
        AdHelper.showFeedAd(this, binding.layoutAdSdk, AdTrigger.HOME_BOTTOM_FEED.value, onClose = {
            Log.d(TAG, "\u5e95\u90e8\u4fe1\u606f\u6d41\u5e7f\u544a\u5df2\u5173\u95ed\uff0c\u6807\u8bb0\u4e3a\u56de\u5230\u9996\u9875\u65f6\u91cd\u65b0\u62c9\u8d77")
            bottomFeedAdClosed = true
        })
    }

    /**
     * `loading` is cleared first, so from here on only the popup and transitionLocked keep the
     * flow counted as busy. Launch keeps its popup during the hold, the searches switch popups at
     * once, and tune and init set transitionLocked so cancel and outside taps are ignored during
     * their 400 ms hold.
     */
    private fun onLoadingReached100() {
        loading = false
        when (loadingKind) {
            LoadingKind.LAUNCH -> {
                showToast(R.string.launch_deploy_done_toast)
                loadHandler.postDelayed(launchDoneRunnable, LAUNCH_DONE_HOLD_MS)
            }
            LoadingKind.RESOURCE_SEARCH -> {
                stopLoadingTickerAndDismiss()
                loadingKind = LoadingKind.NONE
                showSearchResultDialog()
            }
            LoadingKind.WIDEN_SEARCH -> {
                stopLoadingTickerAndDismiss()
                loadingKind = LoadingKind.NONE
                showSearchFixDialog()
            }
            LoadingKind.GAME_TUNE -> {
                transitionLocked = true
                showToast(R.string.tune_ready_toast)
                loadHandler.postDelayed(tuneOpenOptionsRunnable, LAUNCH_DONE_HOLD_MS)
            }
            LoadingKind.INITIALIZE -> {
                transitionLocked = true
                loadHandler.postDelayed(initDoneRunnable, LAUNCH_DONE_HOLD_MS)
            }
            LoadingKind.NONE -> stopLoadingTickerAndDismiss()
        }
    }

    private fun startLaunchFlow() {
        startLoadingFlow(LoadingKind.LAUNCH)
    }

    /**
     * The name and script are saved before startLoadingFlow. The formatted title carries the game
     * name, and the icon is loaded only for this kind.
     */
    private fun startGameTuneFlow(gameName: String, iconUrl: String? = null, script: String? = null) {
        lastTuneGameName = gameName
        lastTuneScript = script
        val title = getString(R.string.tune_loading_title_format, gameName)
        val status = getString(R.string.tune_loading_status)
        startLoadingFlow(LoadingKind.GAME_TUNE, title, status, iconUrl)
    }

    /** Opens the tune options sheet from the backend script, falling back to local options. */
    private fun showTuneOptionsSheet() {
        // With no saved game name, nothing opens.
        val gameName = lastTuneGameName ?: return
        // A null result sends the sheet to the local options from GameTuneOptionsProvider. The
        // counts below are computed only for logging.
        val panel = GameScriptParser.parse(lastTuneScript, gameName)
        if (panel == null) {
            Log.w(TAG, "\u5f39\u7a97 8\uff1a$gameName \u7684\u540e\u7aef\u811a\u672c\u4e3a\u7a7a\u6216\u89e3\u6790\u4e0d\u51fa\u5206\u7ec4\uff0c\u56de\u843d\u672c\u5730\u5360\u4f4d\u6570\u636e\uff08\u811a\u672c\u539f\u6587\u957f\u5ea6=${lastTuneScript?.length ?: 0}\uff09")
        } else {
            val groupCount = panel.groups.size
            val optionCount = panel.groups.sumOf { it.options.size }
            Log.i(TAG, "\u5f39\u7a97 8\uff1a$gameName \u7528\u540e\u7aef\u811a\u672c\u6e32\u67d3\uff0c$groupCount \u7ec4 / $optionCount \u4e2a\u9009\u9879")
        }
        val finalPanel = panel ?: GameTuneOptionsProvider.resolve(gameName)
        // The sheet's dismiss callback clears the reference, shows the pause toast and releases a
        // deferred home ad. Initialize uses the game name of the panel actually shown, which may
        // come from the fallback.
        val sheet = TuneOptionsSheet(this)
        sheet.show(
            panel = finalPanel,
            onInitialize = { startInitializeFlow(finalPanel.gameName) },
            onDismiss = {
                tuneOptionsSheet = null
                showToast(R.string.tune_paused_toast)
                releaseDeferredHomeAdIfIdle()
            }
        )
        tuneOptionsSheet = sheet
    }

    /**
     * No status text is passed, so the status view keeps whatever the init layout defines.
     */
    private fun startInitializeFlow(gameName: String) {
        val title = getString(R.string.init_loading_title_format, gameName)
        startLoadingFlow(LoadingKind.INITIALIZE, title)
    }

    /**
     * Shared loading popup: progress runs from 0, the rewarded ad is shown at 50%,
     * and the kind-specific follow-up runs at 100%. [iconUrl] is only used for game tuning.
     */
    private fun startLoadingFlow(
        kind: LoadingKind,
        titleText: String? = null,
        statusText: String? = null,
        iconUrl: String? = null
    ) {
        // `return` inside the inlined run exits startLoadingFlow itself. While a loading popup is
        // showing, a second flow cannot begin.
        loadingPopup?.takeIf { it.isShowing }?.run { return }
        // Cancels handovers left by an earlier flow. For example, the search popup scheduled 5000
        // ms after a launch flow will not open over a tune flow started in that gap.
        loadHandler.removeCallbacks(launchDoneRunnable)
        loadHandler.removeCallbacks(openSearchDialogRunnable)
        loadHandler.removeCallbacks(tuneOpenOptionsRunnable)
        loadHandler.removeCallbacks(initDoneRunnable)
        transitionLocked = false
        val context = this
        // Inflated without a parent. The tag only appears in showDialogFeedAd's log line.
        val view = LayoutInflater.from(context).inflate(loadingLayoutRes(kind), null).apply { tag = popupTag(kind) }
        // The title and status views share ids across all three loading layouts. A layout without
        // them is skipped through the safe calls.
        titleText?.let {
            view.findViewById<TextView>(R.id.tvLaunchTitle)?.text = it
        }
        statusText?.let {
            view.findViewById<TextView>(R.id.tvLaunchStatus)?.text = it
        }
        // An icon is loaded only for tuning. A null or empty URL leaves the layout's own image in
        // place.
        if (kind == LoadingKind.GAME_TUNE) {
            view.findViewById<ImageView>(R.id.ivTuneGameIcon)?.let {
                if (!iconUrl.isNullOrEmpty()) {
                    Glide.with(this@MainActivity)
                        .load(iconUrl)
                        .placeholder(R.drawable.bg_placeholder_icon)
                        .into(it)
                }
            }
        }
        loadingPercentText = view.findViewById(R.id.tvLaunchPercent)
        loadingProgressBar = view.findViewById(R.id.progressLaunch)
        // The kind must be set before the ticker starts, because loadStep, showRewardAd and the
        // cancel paths all read it.
        loadingKind = kind
        // Reset so that progress taps do nothing until interruptAd raises it again.
        adInterrupted = false
        attachLoadingOutsideTapHandler(view)
        view.findViewById<View>(progressTouchId(kind))?.setOnClickListener {
            onLoadingProgressTouch()
        }
        // The cancel callback routes to onLoadingDialogCancel. That method does nothing during a
        // transitionLocked hold.
        loadingPopup = DialogHelper.showCenterSheet(context, view, DialogHelper.DIM_LOADING_SHEET, onCancel = { onLoadingDialogCancel() })
        // The popup's feed ad is requested after the dialog is shown and before the ticker starts.
        showDialogFeedAd(view, dialogFeedTrigger(kind))
        startLoadingTicker()
    }

    /** Shows a feed ad in the popup's bottom ad container, if the layout has one. */
    private fun showDialogFeedAd(root: View, trigger: AdTrigger) {
        // Layouts without the container return here and leave the previously tracked container
        // unchanged.
        val container = root.findViewById<ViewGroup>(R.id.flTuneFeedAdContainer) ?: return
        // A container that is not a FrameLayout still receives the ad, but releaseDialogFeedAd
        // will not release it.
        dialogFeedAdContainer = container as? FrameLayout
        (container as? MaxHeightFrameLayout)?.setMaxHeightPx((MAX_FEED_AD_HEIGHT_DP * resources.displayMetrics.density).toInt())
        Log.d(TAG, "\u5f39\u7a97 ${root.tag} \u6253\u5f00\uff0c\u5c4f\u5e55\u5e95\u90e8\u5c55\u793a\u4fe1\u606f\u6d41\u5e7f\u544a\uff08${trigger.value}\uff09")
        AdHelper.showFeedAd(this, container, trigger.value)
    }

    /**
     * Called by every popup close path and by onDestroy. Clearing the reference makes a repeated
     * call pass null.
     */
    private fun releaseDialogFeedAd() {
        AdHelper.releaseAdContainer(dialogFeedAdContainer)
        dialogFeedAdContainer = null
    }

    /**
     * stopLoadingTickerAndDismiss does not touch loadingKind, so the `when` still sees the
     * cancelled flow. A cancelled search goes back to the search popup with the last keyword, a
     * cancelled widen search goes back to the result popup, tune and init show a pause toast, and
     * launch just closes.
     */
    private fun onLoadingDialogCancel() {
        if (transitionLocked) return
        stopLoadingTickerAndDismiss()
        when (loadingKind) {
            LoadingKind.RESOURCE_SEARCH -> showResourceSearchDialog(lastSearchKeyword)
            LoadingKind.WIDEN_SEARCH -> showSearchResultDialog()
            LoadingKind.GAME_TUNE -> showToast(R.string.tune_paused_toast)
            LoadingKind.INITIALIZE -> showToast(R.string.init_paused_toast)
            else -> Unit
        }
        loadingKind = LoadingKind.NONE
    }

    /** Taps outside both the popup card and its ad container pause the loading flow. */
    private fun attachLoadingOutsideTapHandler(root: View) {
        // The root's first child is treated as the popup card. Without a ViewGroup root or any
        // child, taps outside are not handled.
        val content = (root as? ViewGroup)?.getChildAt(0) ?: return
        // May be null in layouts without a feed ad container. In that case any tap outside the
        // card pauses the flow.
        val adView = root.findViewById<View>(R.id.flTuneFeedAdContainer)
        root.setOnTouchListener { _, event ->
            handleLoadingOutsideTap(content, adView, this, event)
        }
    }

    private fun handleLoadingOutsideTap(
        content: View, adView: View?, owner: MainActivity, event: MotionEvent
    ): Boolean {
        // Only the first finger-down is judged. Every other action returns false and passes
        // through.
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return false
        // Compares the touch's coordinates in the root against the card's left, top, right and
        // bottom, which are relative to the card's parent. Example: with the card spanning x
        // 40..680, a tap at x 10 counts as outside.
        val outsideContent =
            event.x < content.left || event.x > content.right ||
                    event.y < content.top || event.y > content.bottom
        // A tap that is outside the card but inside the ad bounds does not pause the flow.
        val touchingAd = adView?.let {
            event.x >= it.left && event.x <= it.right &&
                    event.y >= it.top && event.y <= it.bottom
        } ?: false
        if (outsideContent && !touchingAd) {
            owner.onLoadingOutsideTapped()
            return true
        }
        return false
    }

    /**
     * The kind is saved before it is reset so the matching pause toast is chosen. Unlike cancel,
     * this never reopens the previous popup.
     */
    private fun onLoadingOutsideTapped() {
        if (transitionLocked) return
        val kind = loadingKind
        stopLoadingTickerAndDismiss()
        loadingKind = LoadingKind.NONE
        pauseToastRes(kind)?.let { showToast(it) }
    }

    /**
     * Renders 0% right away, and the first tick follows after LOAD_STEP_DELAY. The ticker is
     * always restarted from zero.
     */
    private fun startLoadingTicker() {
        progress = 0
        loading = true
        renderLoadingProgress()
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    /**
     * Shared teardown for ending a flow. It cancels ticks and handovers, clears the hold and the
     * ad-retry flag, and releases the popup, its ad and its views. It leaves loadingKind to the
     * caller, then posts the deferred home ad check.
     */
    private fun stopLoadingTickerAndDismiss() {
        loading = false
        loadHandler.removeCallbacks(loadStep)
        loadHandler.removeCallbacks(launchDoneRunnable)
        loadHandler.removeCallbacks(tuneOpenOptionsRunnable)
        loadHandler.removeCallbacks(initDoneRunnable)
        transitionLocked = false
        adInterrupted = false
        releaseDialogFeedAd()
        loadingPopup?.dismiss()
        loadingPopup = null
        loadingPercentText = null
        loadingProgressBar = null
        releaseDeferredHomeAdIfIdle()
    }

    private fun renderLoadingProgress() {
        // Writes the same value to the percent text and the bar, which assumes the bar's max is
        // 100.
        loadingPercentText?.text = "$progress%"
        loadingProgressBar?.progress = progress
    }

    /**
     * Active only after an interrupted ad. The retry goes through showRewardAd with the current
     * loadingKind while the ticker stays parked at 50.
     */
    private fun onLoadingProgressTouch() {
        if (loadingKind == LoadingKind.NONE) return
        if (!adInterrupted) return
        showRewardAd()
    }

    /**
     * If the popup is already showing, the call returns without changing its text. Otherwise a
     * prefill is placed with the cursor at its end, and both the start button and the keyboard's
     * search action run performResourceSearch.
     */
    private fun showResourceSearchDialog(prefill: String? = null) {
        if (searchDialog?.isShowing == true) return
        val context = this
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_search_resource, null)
        view.tag = SEARCH_POPUP_ID
        val input = view.findViewById<EditText>(R.id.etSearchKeyword)
        searchInputView = input
        // Replaces any filters already on the input with the single SearchLengthFilter, whose
        // callback shows the maximum-length toast.
        input.filters = arrayOf<InputFilter>(SearchLengthFilter { showToast(R.string.search_max_length_toast) })
        if (!prefill.isNullOrEmpty()) {
            input.setText(prefill)
            input.setSelection(prefill.length)
        }
        view.findViewById<View>(R.id.btnSearchStart)?.setOnClickListener {
            performResourceSearch()
        }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performResourceSearch()
                true
            } else false
        }
        // Here the feed ad is requested before the dialog is shown, which is the reverse of the
        // loading popup's order.
        showDialogFeedAd(view, AdTrigger.SEARCH_RESOURCE_DIALOG_FEED)
        // An outside tap cancels this popup. The cancel callback releases the ad and clears the
        // reference.
        searchDialog = DialogHelper.showCenterSheet(context, view, cancelOnOutsideTap = true, onCancel = {
            releaseDialogFeedAd()
            searchDialog = null
        })
    }

    /**
     * Dismisses only if the dialog is still showing, but always releases the ad, clears both
     * references and posts the deferred-ad check.
     */
    private fun dismissSearchDialog() {
        if (searchDialog?.isShowing == true) {
            searchDialog?.dismiss()
        }
        releaseDialogFeedAd()
        searchDialog = null
        searchInputView = null
        releaseDeferredHomeAdIfIdle()
    }

    private fun performResourceSearch() {
        // The keyword is trimmed, so input made only of spaces counts as empty and keeps the popup
        // open with a hint.
        val keyword = searchInputView?.text?.toString()?.trim() ?: ""
        if (keyword.isEmpty()) {
            showNeedKeywordHint()
            return
        }
        lastSearchKeyword = keyword
        // The search popup closes before the loading flow starts. When the posted deferred-ad
        // check runs, the loading popup is already up.
        dismissSearchDialog()
        startLoadingFlow(
            LoadingKind.RESOURCE_SEARCH,
            getString(R.string.searching_title_format, keyword),
            getString(R.string.searching_status)
        )
    }

    private fun showNeedKeywordHint() {
        showToast(R.string.search_need_keyword_toast)
    }

    /**
     * The widen button is the only way forward. Cancelling drops the popup without starting
     * anything.
     */
    private fun showSearchResultDialog() {
        if (searchResultDialog?.isShowing == true) return
        val context = this
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_search_result, null)
        view.tag = RESULT_POPUP_ID
        view.findViewById<View>(R.id.btnResultWiden)?.setOnClickListener {
            onWidenSearchClicked()
        }
        showDialogFeedAd(view, AdTrigger.SEARCH_RESULT_DIALOG_FEED)
        searchResultDialog = DialogHelper.showCenterSheet(context, view, cancelOnOutsideTap = true, onCancel = {
            releaseDialogFeedAd()
            searchResultDialog = null
        })
    }

    private fun dismissSearchResultDialog() {
        if (searchResultDialog?.isShowing == true) {
            searchResultDialog?.dismiss()
        }
        releaseDialogFeedAd()
        searchResultDialog = null
        releaseDeferredHomeAdIfIdle()
    }

    /**
     * The result popup closes first, then the widen flow starts with the keyword saved by the last
     * search.
     */
    private fun onWidenSearchClicked() {
        dismissSearchResultDialog()
        startLoadingFlow(
            LoadingKind.WIDEN_SEARCH,
            getString(R.string.widen_searching_title_format, lastSearchKeyword),
            getString(R.string.searching_status)
        )
    }

    /**
     * The button and the cancel callback both go through dismissSearchFixDialog. Either way of
     * closing this popup ends the process.
     */
    private fun showSearchFixDialog() {
        if (searchFixDialog?.isShowing == true) return
        val context = this
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_search_fix, null)
        view.tag = FIX_POPUP_ID
        view.findViewById<View>(R.id.btnFixKnow)?.setOnClickListener {
            dismissSearchFixDialog()
        }
        showDialogFeedAd(view, AdTrigger.SEARCH_FIX_DIALOG_FEED)
        searchFixDialog = DialogHelper.showCenterSheet(context, view, onCancel = {
            dismissSearchFixDialog()
        })
    }

    /**
     * The ad is released and the state cleared before forceExitAfterFixDialog kills the process.
     */
    private fun dismissSearchFixDialog() {
        if (searchFixDialog?.isShowing == true) {
            searchFixDialog?.dismiss()
        }
        releaseDialogFeedAd()
        searchFixDialog = null
        releaseDeferredHomeAdIfIdle()
        forceExitAfterFixDialog()
    }

    private fun forceExitAfterFixDialog() {
        forceExitProcess("\u5f39\u7a97 6\u300c\u5df2\u627e\u5230\u60a8\u9700\u8981\u7684\u8d44\u6e90\u300d\u5df2\u5173\u95ed")
    }

    /** Kills the app process. */
    private fun forceExitProcess(reason: String) {
        // killProcess targets this app's own pid. exitProcess(1) only takes effect if the process
        // is still running afterwards.
        Log.w(TAG, "\u5f3a\u5236\u95ea\u9000\uff1a$reason")
        Process.killProcess(Process.myPid())
        exitProcess(1)
    }

    /** Reuses the search fix layout with the initialization texts. */
    private fun showInitFixDialog() {
        // The searchFixDialog layout is reused with the init strings. No view tag is set, and the
        // search-side feed trigger is used for its ad.
        if (initFixDialog?.isShowing == true) return
        val context = this
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_search_fix, null)
        view.findViewById<TextView>(R.id.tvFixTitle)?.text = getString(R.string.init_fix_title)
        view.findViewById<TextView>(R.id.tvFixBody1)?.text = getString(R.string.init_fix_body_1)
        view.findViewById<TextView>(R.id.tvFixBody2)?.text = getString(R.string.init_fix_body_2)
        view.findViewById<TextView>(R.id.tvFixTip)?.text = getString(R.string.init_fix_tip)
        view.findViewById<TextView>(R.id.btnFixKnow)?.let { button ->
            button.text = getString(R.string.init_fix_btn_know)
            button.setOnClickListener { dismissInitFixDialog() }
        }
        showDialogFeedAd(view, AdTrigger.SEARCH_FIX_DIALOG_FEED)
        initFixDialog = DialogHelper.showCenterSheet(context, view, onCancel = {
            dismissInitFixDialog()
        })
    }

    /**
     * Same close steps as dismissSearchFixDialog, ending in a process kill.
     */
    private fun dismissInitFixDialog() {
        if (initFixDialog?.isShowing == true) {
            initFixDialog?.dismiss()
        }
        releaseDialogFeedAd()
        initFixDialog = null
        releaseDeferredHomeAdIfIdle()
        forceExitAfterInitFixDialog()
    }

    private fun forceExitAfterInitFixDialog() {
        forceExitProcess("\u9996\u9875\u6e38\u620f\u8c03\u4f18\u94fe\u8def\u5df2\u8d70\u5b8c\uff08\u5f39\u7a97 9\u300c\u521d\u59cb\u5316\u5373\u5c06\u5b8c\u6210\u300d\u5df2\u5173\u95ed\uff09")
    }

    /** Shows the rewarded ad for the current loading kind. */
    private fun showRewardAd() {
        // The flow that owns the ad is recorded, so the reward and interrupt callbacks route by
        // adFlowKind even if loadingKind changes while the ad plays.
        adFlowKind = loadingKind
        val kind = adFlowKind
        adInterrupted = false
        adEnterToastRes(kind)?.let { AdEntryBanner.show(it) }
        // The three callbacks are used in order as reward delivered, cancelled, and not completed.
        // Only the first one lets the ticker continue.
        AdHelper.showRewardAd(this, adRewardTrigger(adFlowKind).value, {
            deliverAdReward()
        }, {
            interruptAd(canceled = true)
        }, {
            interruptAd(canceled = false)
        })
    }

    /**
     * Each resume path only reposts loadStep. If the flow was stopped meanwhile, `loading` is
     * false and the posted tick ends immediately.
     */
    private fun deliverAdReward() {
        AdEntryBanner.dismiss()
        when (adFlowKind) {
            LoadingKind.LAUNCH -> resumeLaunchLoadingAfterAd()
            LoadingKind.RESOURCE_SEARCH -> resumeSearchLoadingAfterAd()
            LoadingKind.WIDEN_SEARCH -> resumeWidenSearchLoadingAfterAd()
            LoadingKind.GAME_TUNE -> resumeTuneLoadingAfterAd()
            LoadingKind.INITIALIZE -> resumeInitLoadingAfterAd()
            else -> Unit
        }
    }

    /**
     * The launch and both search resumes are identical reposts. Only tune and init also show a
     * toast.
     */
    private fun resumeLaunchLoadingAfterAd() {
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    private fun resumeSearchLoadingAfterAd() {
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    private fun resumeWidenSearchLoadingAfterAd() {
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    private fun resumeTuneLoadingAfterAd() {
        showToast(R.string.tune_ad_done_toast)
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    private fun resumeInitLoadingAfterAd() {
        showToast(R.string.init_ad_done_toast)
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    /**
     * The ticker stays parked at 50 with `loading` still true. Tapping the progress view calls
     * showRewardAd again through onLoadingProgressTouch.
     */
    private fun interruptAd(canceled: Boolean) {
        AdEntryBanner.dismiss()
        adInterrupted = true
        showToast(if (canceled) adCancelToastRes(adFlowKind) else adIncompleteToastRes(adFlowKind))
    }

    /** Shows the activation guide once per process. */
    private fun scheduleActivateGuideIfNeeded() {
        // The flag lives in the companion object, so it survives activity recreation within the
        // same process. It is set before posting, so a guide lost to an early destroy is not
        // retried.
        if (activateGuideShownThisLaunch) {
            Log.d(TAG, "\u672c\u6b21\u8fdb\u7a0b\u5df2\u5f39\u8fc7\u529f\u80fd\u6fc0\u6d3b\u5f15\u5bfc\uff0c\u8df3\u8fc7")
            return
        }
        activateGuideShownThisLaunch = true
        Log.d(TAG, "\u6392\u961f\u5c55\u793a\u529f\u80fd\u6fc0\u6d3b\u5f15\u5bfc\u5f39\u7a97\uff0c\u5ef6\u8fdf ${GUIDE_SHOW_DELAY_MS}ms")
        binding.root.postDelayed({ showActivateGuide() }, GUIDE_SHOW_DELAY_MS)
    }

    /** Activation guide popup; it cannot be closed, only the rewarded ad dismisses it. */
    private fun showActivateGuide() {
        // The delayed post can land after a second guide or after the activity has finished.
        // Either case skips.
        if (activateDialog?.isShowing == true || isFinishing || isDestroyed) {
            Log.d(TAG, "\u529f\u80fd\u6fc0\u6d3b\u5f15\u5bfc\u5f39\u7a97\u5df2\u5728\u5c55\u793a/\u9875\u9762\u5df2\u9500\u6bc1\uff0c\u8df3\u8fc7")
            return
        }
        Log.d(TAG, "\u5c55\u793a\u529f\u80fd\u6fc0\u6d3b\u5f15\u5bfc\u5f39\u7a97")
        val context = this
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_activate_guide, null)
        // Consumes every touch that no child handled, so taps outside the activate button only
        // show the toast.
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                showToast(R.string.activate_need_ad_toast)
            }
            true
        }
        val card = view.findViewById<FrameLayout>(R.id.flActivateCard)
        val activateBtn = view.findViewById<View>(R.id.btnActivateNow)
        // Must run before the click listener is set, because it replaces the button's layout
        // params.
        layoutActivateGuideCard(card, activateBtn)
        activateBtn.setOnClickListener {
            startActivateGuideAd()
        }
        val dialog = Dialog(context)
        dialog.setContentView(view)
        // Both cancelling and the back key are blocked. Only dismissActivateGuide, reached after a
        // settled reward, closes this dialog.
        dialog.setCancelable(false)
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showToast(R.string.activate_need_ad_toast)
                true
            } else false
        }
        dialog.show()
        // The window settings are applied after show().
        DialogHelper.applyCenterSheetWindow(dialog.window!!, 0.55f)
        activateDialog = dialog
        activateAdContainer = view.findViewById<ViewGroup>(R.id.flFeedAdContainer)
        activateAdContainer?.let { container ->
            Log.d(TAG, "\u6fc0\u6d3b\u5f15\u5bfc\u5f39\u7a97\u6253\u5f00\uff0c\u5c55\u793a\u4fe1\u606f\u6d41\u5e7f\u544a")
            AdHelper.showFeedAd(this, container, AdTrigger.ACTIVATE_ASSIST_DIALOG_FEED.value)
        }
    }

    /**
     * Sizes the card to the 591x666 design ratio within the screen and places the
     * activate button at its design position scaled to the card.
     */
    private fun layoutActivateGuideCard(card: FrameLayout, activateBtn: View) {
        // Example at density 3 on a 1080×2340 screen: maxWidth = min(1008, 990) = 990, viewport =
        // 1860 and naturalHeight = 1115. The card becomes 989×1115, and the button becomes 585×180
        // at margins (200, 870). When naturalHeight exceeds viewport, the height is taken from
        // viewport and the width is recomputed to keep the ratio.
        val density = resources.displayMetrics.density
        val maxWidth = minOf(
            resources.displayMetrics.widthPixels - (24 * density).toInt(),
            (330 * density).toInt()
        )
        val viewport = resources.displayMetrics.heightPixels - (160 * density).toInt()
        val naturalHeight = (maxWidth * 666f / 591f).toInt()
        val cardHeight = if (naturalHeight > viewport) viewport else naturalHeight
        val cardWidth = (cardHeight * 591f / 666f).toInt()
        val scaleW = cardWidth / 591f
        val scaleH = cardHeight / 666f

        card.layoutParams = FrameLayout.LayoutParams(cardWidth, cardHeight, Gravity.CENTER)

        // The cast requires the button's parent to be a FrameLayout; any other parent makes it
        // throw.
        val btnParams = activateBtn.layoutParams as FrameLayout.LayoutParams
        btnParams.width = (350 * scaleW).toInt()
        btnParams.height = (108 * scaleH).toInt()
        btnParams.leftMargin = (120 * scaleW).toInt()
        btnParams.topMargin = (520 * scaleH).toInt()
        activateBtn.layoutParams = btnParams
    }

    private fun startActivateGuideAd() {
        // Guards against a double tap starting two rewarded ads. Every callback path clears it
        // again.
        if (activateAdPlaying) return
        activateAdPlaying = true
        AdEntryBanner.show(R.string.activate_loading_toast)
        AdHelper.showRewardAd(this, AdTrigger.ACTIVATE_ASSIST_DIALOG_REWARD.value, {
            // Wait for the reward to settle before closing the guide
            RewardSettleGate.awaitSettle(this) {
                activateAdPlaying = false
                AdEntryBanner.dismiss()
                dismissActivateGuide()
            }
        }, {
            activateAdPlaying = false
            AdEntryBanner.dismiss()
            showToast(R.string.ad_cancel_unactivated_toast)
        }, {
            activateAdPlaying = false
            AdEntryBanner.dismiss()
            showToast(R.string.ad_cancel_unactivated_toast)
        })
    }

    /**
     * Releases the guide's feed ad, closes the dialog and lets a home ad that waited behind the
     * guide run.
     */
    internal fun dismissActivateGuide() {
        AdHelper.releaseAdContainer(activateAdContainer)
        activateAdContainer = null
        activateDialog?.dismiss()
        activateDialog = null
        releaseDeferredHomeAdIfIdle()
    }

    companion object {
        /**
         * Intent extra read in initView. When true, the first delayed home interstitial is
         * skipped.
         */
        const val EXTRA_SKIP_HOME_INTERSTITIAL = "skipHomeInterstitial"

        private const val FORCE_EXIT_AFTER_INIT_FIX_DIALOG = true
        private const val FORCE_EXIT_AFTER_FIX_DIALOG = true

        private const val TAG = "MainActivity"

        /**
         * With 100 ticks of 100 ms, a loading flow takes about 10 s plus however long the rewarded
         * ad at 50 takes.
         */
        private const val LOAD_STEP_DELAY = 100L
        private const val AD_TRIGGER_PROGRESS = 50
        /**
         * The same hold is used for the launch, tune and initialize handovers after reaching 100.
         */
        private const val LAUNCH_DONE_HOLD_MS = 400L
        private const val HOME_INTERSTITIAL_DELAY_MS = 1000L
        private const val BACKGROUND_CONFIRM_DELAY_MS = 1000L
        /**
         * Gap between the launch popup closing and the search popup opening. A new loading flow
         * started in this gap cancels it.
         */
        private const val SEARCH_POPUP_OPEN_DELAY = 5000L

        /** Whether the activation guide has been shown in this process. */
        private var activateGuideShownThisLaunch = false
        private const val KEY_ASSIST_ACTIVATED = "assist_activated"
        private const val PREF_ACTIVATE_GUIDE = "pref_activate_guide"
        /**
         * View tags for the non-loading popups. They are only set on views, and the shown code
         * never reads them back.
         */
        private const val INIT_POPUP_ID = 9
        private const val FIX_POPUP_ID = 6
        private const val TUNE_POPUP_ID = 7
        private const val RESULT_POPUP_ID = 4
        private const val SEARCH_POPUP_ID = 2
        private const val GUIDE_SHOW_DELAY_MS = 500L
        /**
         * Shared height cap, in dp, for the bottom feed ad and the popup feed ad containers.
         */
        private const val MAX_FEED_AD_HEIGHT_DP = 160
        /**
         * Height, in dp, passed to extendUnderStatusBar for the toolbar.
         */
        private const val TOOLBAR_HEIGHT_DP = 56
    }
}
