/*
 * Runs a news screen where a five-column game grid and an embedded WebView share one page area,
 * and the isWebViewVisible flag records which one is showing. Text typed in the search box becomes
 * a URL, but the page loads only after a reward ad is fully watched and the reward has settled.
 * Tapping a game hands it to the tune flow, which calls back into openGameInWebView. The bottom
 * tab buttons move through WebView history or return to the grid, and each tap is followed by an
 * interstitial ad. Delayed ad calls go through one main-thread handler, and onDestroy cancels them
 * before releasing the WebView and the ad container.
 */
package com.galdania.scroll.ui.news

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.galdania.scroll.R
import com.galdania.scroll.ad.AdHelper
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad1.support.RewardSettleGate
import com.galdania.scroll.adapter.NewsGameAdapter
import com.galdania.scroll.common.AdEntryBanner
import com.galdania.scroll.common.base.BaseActivity
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.databinding.ActivityNewsBinding
import com.galdania.scroll.dialog.GameTuneFlowController
import com.galdania.scroll.dialog.UserCenterDrawer
import com.galdania.scroll.widget.LoadMoreScrollListener
import com.galdania.scroll.widget.SearchLengthFilter
import com.galdania.scroll.widget.padTopForStatusBar

/**
 * 资讯页。
 */
class NewsActivity : BaseActivity<ActivityNewsBinding, BaseViewModel>() {

    /**
     * Assigned at the start of initView, so no method that reads it may run before initView.
     */
    private lateinit var newsViewModel: NewsViewModel
    /**
     * Created in setupRecyclerView; the span lookup and every LiveData observer read it, so it
     * must exist before observeViewModel runs.
     */
    private lateinit var newsGameAdapter: NewsGameAdapter

    /**
     * 当前是否正在展示 WebView（展示网页时为true，用于处理返回键逻辑）
     */
    private var isWebViewVisible = false

    /**
     * Bound to the main looper so delayed ad calls run on the UI thread; onDestroy clears every
     * pending callback on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 调优流程封装在 GameTuneFlowController 中，Activity只需提供「WebView打开游戏网页」回调
    private val tuneFlow: GameTuneFlowController by lazy {
        // Built lazily on first access; the callback ignores its first argument and passes only
        // the URL on to openGameInWebView.
        GameTuneFlowController(this) { _, url -> openGameInWebView(url) }
    }

    // 用户中心抽屉
    private val userCenterDrawer: UserCenterDrawer by lazy { UserCenterDrawer(this) }

    override fun getViewBinding(): ActivityNewsBinding {
        return ActivityNewsBinding.inflate(layoutInflater)
    }

    override fun initView() {
        // Scoped to this activity through ViewModelProvider, so the same view model survives
        // configuration changes.
        newsViewModel = ViewModelProvider(this)[NewsViewModel::class.java]

        // 给根View按状态栏高度留出内边距，避免内容被状态栏遮挡
        binding.root.padTopForStatusBar()

        // Order matters: the adapter must exist before the observers are attached, and the first
        // page is requested only after observation is set up.
        setupRecyclerView()
        setupTopEntries()
        setupSearchBox()
        setupBrowserTab()
        observeViewModel()

        // 拉取游戏列表数据
        newsViewModel.loadFirstPage()

        // 等待页面完成布局后，初始化 WebView、底部广告并预加载广告
        OneShotPreDrawListener.add(binding.root) {
            // Posting after the first pre-draw delays WebView setup, the feed ad and ad preloading
            // until the page has been laid out.
            binding.root.post {
                setupWebView()
                setupBottomAd()
                AdHelper.preloadAds(this)
            }
        }

        // 延迟1s展示页面插屏广告
        handler.postDelayed({
            // Runs PAGE_INTERSTITIAL_DELAY_MS (1000 ms) after initView; if the activity is
            // destroyed first, onDestroy removes it.
            showPageInterstitialAd()
        }, PAGE_INTERSTITIAL_DELAY_MS)
    }

    /**
     * 初始化游戏列表（RecyclerView）：GridLayout 5列 + 加载更多 + 落地地址
     */
    private fun setupRecyclerView() {
        // A tap logs the game and starts the tune flow with its name, URL and icon; the grid is
        // not changed here.
        newsGameAdapter = NewsGameAdapter(
            onItemClick = { game ->
                // 点击游戏项：打印落地地址，并启动调优流程
                Log.d(TAG, "点击游戏「${game.gameName}」落地地址=${game.gameUrl}")
                tuneFlow.start(game.gameName, game.gameUrl, game.gameIcon)
            },
            onRetryClick = {
                newsViewModel.retry()
            }
        )

        val gridLayoutManager = GridLayoutManager(this, GRID_SPAN_COUNT)
        // footer 独占一行
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The footer takes all five columns and each game takes one; for example, 12 games
                // fill rows of 5, 5 and 2, and the footer gets its own row.
                return if (newsGameAdapter.isFooterPosition(position)) GRID_SPAN_COUNT else 1
            }
        }

        binding.recyclerView.apply {
            layoutManager = gridLayoutManager
            adapter = newsGameAdapter
            addOnScrollListener(
                LoadMoreScrollListener {
                    // Asks the view model for the next page when the scroll listener fires; its
                    // results come back through appendGames.
                    newsViewModel.loadNextPage()
                }
            )
        }
    }

    /**
     * 设置顶部入口：点击游戏入口关闭当前页面
     */
    private fun setupTopEntries() {
        // 点击游戏入口：关闭当前页面
        binding.layoutGameEntry.setOnClickListener {
            finish()
        }
    }

    /**
     * 初始化地址输入框：限制最多500字符 + 回车执行搜索
     */
    private fun setupSearchBox() {
        // 输入框限制最多输入 ADDRESS_MAX_LENGTH 个字符
        binding.etSearch.filters = arrayOf<InputFilter>(SearchLengthFilter(ADDRESS_MAX_LENGTH) {
            // The length filter receives the limit of 500 and calls this lambda to show the
            // max-length toast.
            showToast(R.string.news_address_max_length_toast)
        })

        // Handles both the keyboard's search action and a hardware Enter key; checking ACTION_DOWN
        // keeps the key-up event from searching a second time.
        binding.etSearch.setOnEditorActionListener { _, actionId, event ->
            val isEnterKey = event != null &&
                    event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnterKey) {
                performSearch()
                // Returning true consumes the event so the editor takes no further default action.
                true
            } else {
                false
            }
        }
    }

    /**
     * 执行搜索：先展示激励视频广告；
     * 激励广告观看完成后，加载地址输入框中的内容
     */
    private fun performSearch() {
        // Whitespace-only input trims to empty and returns early, so no ad is shown.
        val input = binding.etSearch.text?.toString()?.trim().orEmpty()
        if (input.isEmpty()) return

        // 收起输入法
        binding.etSearch.clearFocus()
        // The safe cast means a missing service just skips hiding the keyboard.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)

        val url = resolveNavigationUrl(input)
        Log.d(TAG, "输入「$input」→ 打开 $url")

        Log.d(TAG, "打开网页前展示激励视频广告")
        // 跳转网页前展示激励视频广告：仅完整看完才加载网页，未看完/失败则不加载
        AdEntryBanner.show(R.string.news_search_ad_loading_toast)
        // The callbacks run in this order: completed, not completed, error; only the first one
        // loads the page.
        AdHelper.showRewardAd(
            this,
            AdTrigger.NEWS_OPEN_WEB_REWARD.value,
            {
                // 等待奖励结算后再加载网页
                RewardSettleGate.awaitSettle(this) {
                    // Runs only after RewardSettleGate signals that the reward has settled, and
                    // then the page is shown.
                    Log.d(TAG, "激励视频观看完成，加载 $url")
                    AdEntryBanner.dismiss()
                    showToast(R.string.news_search_ad_done_toast)
                    showWebView(url)
                    // 500ms 后展示搜索结果页插屏广告
                    handler.postDelayed({
                        showSearchResultInterstitialAd()
                    }, SEARCH_INTERSTITIAL_DELAY_MS)
                }
            },
            {
                // The incomplete and error cases share the same toast and leave the current view
                // unchanged.
                Log.d(TAG, "激励视频未看完，不加载 $url")
                AdEntryBanner.dismiss()
                showToast(R.string.news_search_ad_incomplete_toast)
            },
            {
                Log.d(TAG, "激励视频异常，不加载 $url")
                AdEntryBanner.dismiss()
                showToast(R.string.news_search_ad_incomplete_toast)
            },
        )
    }

    /**
     * 将输入内容解析为可导航地址：
     * 含协议直接使用；像域名/IP则补全 https；其余按关键词走搜索页。
     */
    private fun resolveNavigationUrl(input: String): String {
        // Only the scheme check uses the lowercased copy; the original input is returned, so the
        // case of the path is kept.
        val lower = input.lowercase()
        return when {
            lower.startsWith(SCHEME_HTTP) || lower.startsWith(SCHEME_HTTPS) -> input
            DOMAIN_PATTERN.matches(input) || IPV4_PATTERN.matches(input) -> "$SCHEME_HTTPS$input"
            else -> String.format(SEARCH_URL_TEMPLATE, Uri.encode(input))
        }
    }

    /**
     * 初始化资讯功能内置 WebView。
     * 支持返回上一页、打开新网页等常规操作。
     */
    private fun setupWebView() {
        binding.webView.settings.apply {
            // Pages get JavaScript and DOM storage, which many mobile sites need in order to
            // render.
            javaScriptEnabled = true
            domStorageEnabled = true
            // 适配移动端页面
            loadWithOverviewMode = true
            // With wide viewport and overview mode, a page without a mobile viewport loads zoomed
            // out to fit the screen width.
            useWideViewPort = true
            // 双指缩放
            setSupportZoom(true)
            builtInZoomControls = true
            // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
            displayZoomControls = false
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                // Called on every history change, including back, forward and redirects, so the
                // tab alpha stays in step with the WebView.
                updateBrowserTabState()
            }

            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }
        }
    }

    /**
     * 初始化底部导航栏的模拟浏览器按钮（返回/前进/首页/刷新/设置）。
     *  - 返回/前进/首页/刷新：每次点击后拉起插屏广告（NEWS_TAB_INTERS）；
     *  - 设置按钮：先拉起插屏广告（NEWS_SETTINGS_INTERS），再滑出用户中心抽屉。
     */
    private fun setupBrowserTab() {
        // 返回上一页
        binding.btnTabBack.bindBrowserTab {
            // Each of these four buttons runs its action first and then requests the
            // NEWS_TAB_INTERS interstitial.
            navigateBack()
        }

        // 打开下一页（前进）
        binding.btnTabForward.bindBrowserTab {
            navigateForward()
        }

        // 进入首页（游戏网格）
        binding.btnTabHome.bindBrowserTab {
            showGameGrid()
        }

        // 刷新当前页面
        binding.btnTabRefresh.bindBrowserTab {
            refreshCurrentPage()
        }

        // 设置：插屏广告 + 用户中心抽屉
        binding.btnTabMenu.setOnClickListener {
            Log.d(TAG, "点击设置：先拉插屏，再滑出用户中心抽屉")
            // The drawer opens right after the ad request; it does not wait for the ad to close.
            showTabInterstitialAd(AdTrigger.NEWS_SETTINGS_INTERS)
            showUserCenterDrawer()
        }

        updateBrowserTabState()
    }

    /**
     * 绑定底部导航栏按钮的点击：先执行对应动作，再拉起一次插屏广告。
     */
    private fun View.bindBrowserTab(action: () -> Unit) {
        // Because the action runs before the ad request, navigation happens whatever the outcome
        // of the ad.
        setOnClickListener {
            action()
            showTabInterstitialAd(AdTrigger.NEWS_TAB_INTERS)
        }
    }

    /**
     * 底部导航栏点击后拉起一次插屏广告。
     * 用于返回/前进/首页/刷新及设置按钮，[triggerPoint] 区分广告位。
     */
    private fun showTabInterstitialAd(triggerPoint: AdTrigger) {
        Log.d(TAG, "底部导航栏点击，插入插屏广告（${triggerPoint.value}）")
        // The close callback only logs, and no navigation depends on it.
        AdHelper.showInterstitialAd(
            this,
            triggerPoint.value,
            {
                Log.d(TAG, "底部导航栏插屏广告已关闭")
            },
        )
    }

    /**
     * 返回上一级页面：WebView 处于网页状态且有历史可回退则网页后退，
     * 否则回到资讯首页（游戏网格）。
     */
    private fun navigateBack() {
        // In grid state, Back always goes to showGameGrid, which simply reapplies the grid state.
        if (isWebViewVisible && binding.webView.canGoBack()) {
            Log.d(TAG, "浏览器后退：${binding.webView.url}")
            binding.webView.goBack()
        } else {
            Log.d(TAG, "浏览器已到历史栈底，回到资讯首页")
            showGameGrid()
        }
    }

    /**
     * 打开下一页：WebView 处于网页状态且有前进历史则网页前进，否则忽略。
     */
    private fun navigateForward() {
        // In grid state, or when there is no forward history, nothing happens apart from the log
        // line.
        if (isWebViewVisible && binding.webView.canGoForward()) {
            Log.d(TAG, "浏览器前进：${binding.webView.url}")
            binding.webView.goForward()
        } else {
            Log.d(TAG, "浏览器无前进历史，忽略")
        }
    }

    /**
     * 刷新当前页面：网页状态下重载当前页面；首页状态下重新拉取游戏数据。
     */
    private fun refreshCurrentPage() {
        // In web mode this reloads the page; otherwise the game list is fetched again through the
        // view model.
        if (isWebViewVisible) {
            Log.d(TAG, "重载网页：${binding.webView.url}")
            binding.webView.reload()
        } else {
            Log.d(TAG, "在资讯首页，重新拉取游戏列表")
            newsViewModel.refresh()
        }
    }

    /**
     * 用 alpha 区分"返回"/"前进"按钮是否有网页历史可用。
     */
    private fun updateBrowserTabState() {
        // Both values are false in grid state, so both buttons are dimmed to 0.3; only alpha
        // changes and the buttons stay clickable.
        val canGoBack = isWebViewVisible && binding.webView.canGoBack()
        val canGoForward = isWebViewVisible && binding.webView.canGoForward()
        binding.btnTabBack.alpha = if (canGoBack) TAB_ICON_ENABLED_ALPHA else TAB_ICON_DISABLED_ALPHA
        binding.btnTabForward.alpha =
            if (canGoForward) TAB_ICON_ENABLED_ALPHA else TAB_ICON_DISABLED_ALPHA
    }

    /**
     * 初始化底部信息流广告区域（最大高度160dp），使用 NEWS_BOTTOM_FEED 广告位。
     */
    private fun setupBottomAd() {
        // Converts dp to pixels; for example, 160 dp at density 2.75 gives 440 px, and toInt drops
        // any fraction.
        val maxHeightPx = (MAX_FEED_AD_HEIGHT_DP * resources.displayMetrics.density).toInt()
        binding.layoutAdSdk.setMaxHeightPx(maxHeightPx)
        AdHelper.showFeedAd(this, binding.layoutAdSdk, AdTrigger.NEWS_BOTTOM_FEED.value)
    }

    /**
     * 展示页面插屏广告（创建页面1s后）
     */
    private fun showPageInterstitialAd() {
        Log.d(TAG, "展示页面插屏广告")
        AdHelper.showInterstitialAd(
            this,
            AdTrigger.NEWS_PAGE_INTERS.value,
            {
                Log.d(TAG, "页面插屏广告已关闭")
            },
        )
    }

    /**
     * 展示搜索结果页插屏广告（搜索结果加载网页后500ms）
     */
    private fun showSearchResultInterstitialAd() {
        Log.d(TAG, "展示搜索结果页插屏广告")
        AdHelper.showInterstitialAd(
            this,
            AdTrigger.NEWS_SEARCH_RESULT_INTERS.value,
            {
                Log.d(TAG, "搜索结果页插屏广告已关闭")
            },
        )
    }

    /**
     * 滑出用户中心抽屉，由 [UserCenterDrawer] 承载；
     * 依次传入「关于我们」「版本号」「客服」的点击回调。
     */
    private fun showUserCenterDrawer() {
        Log.d(TAG, "展示用户中心抽屉")
        // The three lambdas must stay in this order: about, version, customer service.
        userCenterDrawer.show(
            {
                Log.d(TAG, "用户中心 - 关于我们：跳转浏览器 $ABOUT_US_URL")
                openInBrowser(ABOUT_US_URL)
            },
            {
                Log.d(TAG, "用户中心 - 查看版本号")
                showVersionToast()
            },
            {
                Log.d(TAG, "用户中心 - 客服：跳转浏览器 $SERVICE_URL")
                openInBrowser(SERVICE_URL)
            }
        )
    }

    /**
     * 使用系统浏览器打开指定 URL。拉起失败（无可用浏览器等）时给出 Toast 提示。
     */
    private fun openInBrowser(url: String) {
        try {
            // Any failure to start the activity, such as no app handling ACTION_VIEW, is caught
            // and shown as a toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.w(TAG, "跳转浏览器失败：$url", e)
            showToast(R.string.user_center_open_browser_failed)
        }
    }

    /**
     * 展示应用版本号 Toast
     */
    private fun showVersionToast() {
        val versionName = try {
            // Either a thrown exception or a null versionName ends up showing "-" in the toast.
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            Log.w(TAG, "获取版本号失败", e)
            null
        }
        showToast(getString(R.string.user_center_version, versionName ?: "-"))
    }

    /**
     * 观察数据变化，驱动列表更新、底部加载态、空态与错误提示
     */
    private fun observeViewModel() {
        // 首页数据 / 手动刷新
        newsViewModel.games.observe(this) { list ->
            newsGameAdapter.submitList(list)
            // The empty hint follows the full list that was just submitted; appended pages do not
            // update it.
            binding.tvEmptyHint.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }

        // 滚动触底加载的追加数据
        newsViewModel.appendGames.observe(this) { list ->
            newsGameAdapter.appendList(list)
        }

        // 底部加载更多状态
        newsViewModel.loadState.observe(this) { state ->
            newsGameAdapter.setLoadState(state)
        }

        // 错误提示
        newsViewModel.error.observe(this) { message ->
            if (message != null) {
                // Null messages are ignored; after the toast is shown, clearError is called on the
                // view model.
                showToast(getString(R.string.list_load_failed_toast, message))
                newsViewModel.clearError()
            }
        }
    }

    /**
     * 切换到内置 WebView 展示指定页面（地址栏搜索结果 / 游戏网页）
     *
     * @param url 要打开的完整地址
     */
    private fun showWebView(url: String) {
        // The flag is set before updateBrowserTabState runs, because that method reads it.
        isWebViewVisible = true
        binding.layoutGridPage.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.webView.loadUrl(url)
        // 进入网页后更新底部导航栏按钮状态（前进/后退可用性）
        updateBrowserTabState()
    }

    /**
     * 回到游戏列表
     */
    private fun showGameGrid() {
        // History is not cleared, so a later showWebView adds to the earlier history and Back can
        // return to previously visited pages.
        isWebViewVisible = false
        binding.webView.visibility = View.GONE
        // Hiding the WebView and stopping the load halts any page still loading while the grid is
        // shown.
        binding.webView.stopLoading()
        binding.layoutGridPage.visibility = View.VISIBLE
        // 回到网格后更新底部导航栏按钮状态（前进/后退禁用）
        updateBrowserTabState()

        // A null value from before the first load counts as empty, so the hint is shown.
        val currentGames = newsViewModel.games.value
        binding.tvEmptyHint.visibility =
            if (currentGames.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * 在 WebView 中打开游戏实际落地地址（游戏官网）。
     * 由调优控制器回调，[gameUrl] 为落地地址。
     */
    private fun openGameInWebView(gameUrl: String?) {
        // With no URL, the user gets a toast and the current view stays as it is.
        if (gameUrl.isNullOrBlank()) {
            Log.w(TAG, "调优完成，但后端未下发落地地址，本次不跳转")
            showToast(R.string.tune_open_failed_toast)
            return
        }
        Log.d(TAG, "调优完成，在 WebView 打开游戏官网 $gameUrl")
        showWebView(gameUrl)
    }

    /**
     * 处理返回逻辑：
     * 1. 调优浮层展示中 → 执行默认返回逻辑；
     * 2. 网页状态 + 可回退 → WebView后退网页；
     * 3. 网页状态，无法继续回退 → 跳转到游戏列表；
     * 4. 游戏列表状态 → 执行原Activity返回逻辑
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Order matters: an open tune overlay takes priority, then WebView history, then the
        // return to the grid; the activity's default back handling runs only in grid state.
        when {
            tuneFlow.isShowing() -> {
                super.onBackPressed()
            }
            isWebViewVisible && binding.webView.canGoBack() -> {
                binding.webView.goBack()
            }
            isWebViewVisible -> {
                // 网页状态下无法回退，返回到游戏列表
                showGameGrid()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        // Cancels pending page and search interstitials so they cannot run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        tuneFlow.release()
        userCenterDrawer.dismiss()
        // 释放广告容器
        AdHelper.releaseAdContainer(binding.layoutAdSdk)
        // The WebView is destroyed after the ad container is released, and super.onDestroy runs
        // last.
        binding.webView.destroy()
        super.onDestroy()
    }

    /**
     * DOMAIN_PATTERN accepts dot-separated alphanumeric labels that do not start or end with a
     * hyphen and end with a label of at least two letters, followed by an optional port of 1 to 5
     * digits and an optional path without spaces; SEARCH_URL_TEMPLATE gets the Uri-encoded query
     * in place of %s, so "cat videos" becomes "cat%20videos".
     */
    companion object {
        private const val TAG = "NewsActivity"

        /** 关键词搜索模板（Bing 通用搜索） */
        private const val SEARCH_URL_TEMPLATE = "https://cn.bing.com/search?q=%s"

        /** 协议前缀 */
        private const val SCHEME_HTTPS = "https://"
        /**
         * Compared against lowercased input, so a capitalised scheme still matches.
         */
        private const val SCHEME_HTTP = "http://"

        /**
         * 判断输入是否像一个域名（含至少一个点，且不含空格）。
         * 例如：www.example.com/path
         */
        private val DOMAIN_PATTERN =
            Regex("^[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?)*\\.[a-zA-Z]{2,}(:\\d{1,5})?(/\\S*)?$")

        /** 判断输入是否像一个IPv4地址，例如：127.0.0.1 或 192.168.1.1:8080 */
        private val IPV4_PATTERN =
            Regex("^(\\d{1,3}\\.){3}\\d{1,3}(:\\d{1,5})?(/\\S*)?$")

        /** 地址栏输入框最大输入字符数 */
        private const val ADDRESS_MAX_LENGTH = 500

        /** 游戏列表GridLayout列数：5列 */
        private const val GRID_SPAN_COUNT = 5

        /** 展示页面插屏广告延迟时间：1s */
        private const val PAGE_INTERSTITIAL_DELAY_MS = 1000L

        /** 底部信息流广告最大高度：160dp */
        private const val MAX_FEED_AD_HEIGHT_DP = 160

        /** 底部导航栏按钮可用时的透明度（完全显示） */
        private const val TAB_ICON_ENABLED_ALPHA = 1.0f

        /** 底部导航栏按钮禁用时的透明度（置灰） */
        private const val TAB_ICON_DISABLED_ALPHA = 0.3f

        /** 关于我们跳转的站点地址（系统浏览器打开） */
        private const val ABOUT_US_URL = "https://support.example"

        /** 客服跳转的地址（系统浏览器打开） */
        private const val SERVICE_URL = "https://support.example"

        /** 搜索结果页插屏广告展示延迟：500ms */
        private const val SEARCH_INTERSTITIAL_DELAY_MS = 500L
    }
}
