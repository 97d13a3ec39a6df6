/*
 * Robolectric tests cover the game-assist screens: the home list with its activation guide, the
 * tune flow, resource search, the return from background and the news grid with its web view. They
 * also cover the parsers and the length filter behind them. setUp loads the system config and
 * marks the guide as shown; tests that need the guide clear that static flag by reflection. pass
 * clears the reward debounce before every clock step. Backend failures are injected once through
 * the FAIL_ONCE property, and tearDown clears it, ads.noReward and the config.
 */
package com.galdania.scroll

import android.os.Process
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.GameScriptParser
import com.galdania.scroll.data.Reader
import com.galdania.scroll.data.repository.SystemRepository
import com.galdania.scroll.ui.main.MainActivity
import com.galdania.scroll.model.LoadState
import com.galdania.scroll.model.TuneGroup
import com.galdania.scroll.ui.news.NewsActivity
import com.galdania.scroll.ui.news.NewsViewModel
import com.galdania.scroll.widget.SearchLengthFilter
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import stubs.backend.FAIL_ONCE
import stubs.backend.registerGameRoutes

@RunWith(RobolectricTestRunner::class)
class GameAssistTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.backend
        AppDataManager.setSystemInfoData(runBlocking { SystemRepository().getSystemConfig() })
        // Other tests start without the activation dialog; the home-list test sets this back to
        // false.
        guideShown(true)
    }

    /**
     * Rewarded ads are debounced 3 s of wall time, and the stand-in's play only 1 s of the clock the
     * host moves faster: each step forgets the last request, as real seconds would.
     */
    private fun Host.pass(ms: Long): Host {
        Host.noRewardDebounce()
        return advance(ms)
    }


    @After
    fun tearDown() {
        // System properties last for the whole JVM, so they are cleared even when a test fails
        // halfway.
        System.clearProperty("ads.noReward")
        System.clearProperty(FAIL_ONCE)
        AppDataManager.setSystemInfoData(null)
        Host.noRewardDebounce()
    }

    /**
     * setBoolean(null, …) works only on a static field, so the flag is shared by every
     * MainActivity in the process.
     */
    private fun guideShown(shown: Boolean) = MainActivity::class.java.getDeclaredField("activateGuideShownThisLaunch")
        .apply { isAccessible = true }.setBoolean(null, shown)

    /**
     * Formats a string resource with arguments, so assertions follow the app's own text.
     */
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Counts requests only (behaviour "1") for one trigger.
     */
    private fun requests(trigger: String) = Host.backend.adRecords.count { it.get("triggerPoint").asString == trigger && it.get("adBehavior").asString == "1" }

    private fun list(host: Host) = host.view("recyclerView") as RecyclerView

    private fun scrollDown(host: Host) {
        // A large scroll reaches the end of the list, where the next page load starts.
        list(host).scrollBy(0, 100000)
        host.settle()
    }

    private fun tapOutsideDialog(host: Host) {
        // The touch goes to the dialog's root view at point (1, 1), a corner used here as a tap
        // outside the content.
        val root = host.dialog()!!.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        host.settle()
    }

    /** Closing the fix popup ends the process: here the exit is stopped and seen as a SecurityException. */
    private fun assertTapEndsProcess(host: Host, target: String) {
        assertTrue(Host.exits { host.tap(target) })
        // This also checks that the process was marked as killed, not only that an exit was
        // attempted.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun homeListPagesRetriesAsksForAdsAndShowsTheGuideOnce() {
        guideShown(false)
        // The guide is shown again, and the home index route is set to fail once.
        System.setProperty(FAIL_ONCE, "home/index:2")
        val host = Host().start(MainActivity::class.java).pass(1500)
        assertTrue(host.texts().contains(str(R.string.activate_title)))
        // Neither back nor an outside tap dismisses the guide; each shows the need-ad toast.
        host.back()
        assertEquals(str(R.string.activate_need_ad_toast), host.toast())
        tapOutsideDialog(host)
        assertEquals(str(R.string.activate_need_ad_toast), host.toast())
        // The activate button plays the ad and closes the guide, giving exactly one bottom-feed
        // request and one interstitial request.
        host.tap("btnActivateNow").pass(2000)
        assertNull(host.dialog())
        assertEquals(1, requests("GAHomeBottomFeed"))
        assertEquals(1, requests("GAHomeInters"))

        // The first page gives 21 items.
        assertEquals(21, list(host).adapter!!.itemCount)
        scrollDown(host)
        // The failure toast is matched by prefix: the template is formatted with an empty
        // argument, because the real message adds error detail.
        assertTrue(host.toast()!!.startsWith(str(R.string.list_load_failed_toast, "")))
        list(host).scrollToPosition(list(host).adapter!!.itemCount - 1)
        host.settle()
        // A retry from the footer loads the failed page, and the list grows to 26 items.
        host.tap(str(R.string.list_retry))
        assertEquals(26, list(host).adapter!!.itemCount)

        val again = Host().start(MainActivity::class.java).pass(1500)
        // A second launch in the same process does not show the guide again, since the static flag
        // is now set.
        assertFalse(again.texts().contains(str(R.string.activate_title)))
    }

    @Test
    fun tuneHoldsAtHalfUntilTheAdIsWatchedThenShowsOptionsInitializeAndFix() {
        val host = Host().start(MainActivity::class.java).pass(2500)
        host.tap("方块消除 1")
        assertTrue(host.texts().contains(str(R.string.tune_loading_title_format, "方块消除 1")))
        // The result is unused; the lookup serves as a check that the icon view is on the loading
        // screen.
        host.view("ivTuneGameIcon")
        System.setProperty("ads.noReward", "true")
        host.pass(8000)
        // Without payout, the progress stops at 50% and an incomplete-ad toast appears.
        assertEquals("50%", (host.view("tvLaunchPercent") as TextView).text)
        assertEquals(str(R.string.tune_ad_incomplete_toast), host.toast())
        System.clearProperty("ads.noReward")
        // pass(0) clears the debounce so that the tap on the progress area can start a new ad.
        host.pass(0).tap("tuneProgressTouch").pass(2000)
        assertEquals(str(R.string.tune_ad_done_toast), host.toast())
        host.pass(6000)
        // After the paid ad, the options panel lists the game's groups and values.
        assertTrue(host.texts().containsAll(listOf(str(R.string.tune_options_title_format, "方块消除 1"), "画质", "极致", "触控灵敏度")))
        host.tap("btnTuneInitialize")
        assertTrue(host.texts().contains(str(R.string.init_loading_title_format, "方块消除 1")))
        // Initialization runs for 13 s of clock before the final popup appears.
        host.pass(13000)
        assertTrue(host.texts().contains(str(R.string.init_fix_title)))
        assertTapEndsProcess(host, "btnFixKnow")
    }

    @Test
    fun searchRunsLaunchSearchResultWidenAndFixAndPausesOnAnOutsideTap() {
        val host = Host().start(MainActivity::class.java).pass(2500)
        host.tap("一键加速 · 资源搜索").pass(17000)
        assertTrue(host.texts().contains(str(R.string.search_resource_title)))
        host.tap("btnSearchStart")
        assertEquals(str(R.string.search_need_keyword_toast), host.toast())
        // The toast record is reset so that toast() reads the toast of the next tap, not the
        // identical one shown just before.
        ShadowToast.reset()
        // A keyword of spaces counts as empty: the same toast appears and the search dialog stays
        // open.
        host.type("etSearchKeyword", "   ").tap("btnSearchStart")
        assertEquals(str(R.string.search_need_keyword_toast), host.toast())
        assertTrue(host.texts().contains(str(R.string.search_resource_title)))
        host.type("etSearchKeyword", "地图包").tap("btnSearchStart")
        assertTrue(host.texts().contains(str(R.string.searching_title_format, "地图包")))
        // An outside tap during the search pauses it and closes the dialog.
        tapOutsideDialog(host)
        assertEquals(str(R.string.search_paused_toast), host.toast())
        assertNull(host.dialog())
        // Opening the resource entry again and searching goes on to the result dialog.
        host.tap("layoutMoreResource").tap("btnSearchStart").pass(12000)
        assertTrue(host.texts().contains(str(R.string.search_result_title)))
        // Widening repeats the search with the same keyword and then leads to the final popup.
        host.tap("btnResultWiden")
        assertTrue(host.texts().contains(str(R.string.widen_searching_title_format, "地图包")))
        host.pass(12000)
        assertTrue(host.texts().contains(str(R.string.search_fix_title)))
        assertTapEndsProcess(host, "btnFixKnow")
    }

    @Test
    fun returnFromBackgroundShowsTheSplashOrDefersToAHomeInterstitial() {
        val host = Host().start(MainActivity::class.java).pass(2500)
        val content = host.activity.findViewById<ViewGroup>(android.R.id.content)
        // A 1500 ms stay in the background asks for one splash request and adds one view to the
        // content.
        host.background(1500)
        assertEquals(1, requests("GAAppSwitchSplash"))
        assertEquals(2, content.childCount)
        host.pass(1500)
        // After another 1500 ms the extra view is removed again.
        assertEquals(1, content.childCount)

        host.tap("方块消除 1")
        val inters = requests("GAHomeInters")
        // With the tune dialog open, the return asks for no new splash: the count stays at 1.
        host.background(1500)
        assertEquals(1, requests("GAAppSwitchSplash"))
        tapOutsideDialog(host)
        // Closing that dialog with an outside tap asks for one home interstitial instead.
        assertEquals(inters + 1, requests("GAHomeInters"))

        // ProcessLifecycleOwner is one per JVM and kept started by earlier tests, so its start
        // event is sent by hand where a phone sends it: the activity started, not yet resumed.
        val returns = requests("AIgroundReturnShowInters")
        val front = host.controllers.last()
        front.pause().stop().restart()
        (app as App).onStart(ProcessLifecycleOwner.get())
        front.resume()
        host.settle()
        // One resume after the hand-sent start adds exactly one return interstitial request.
        assertEquals(returns + 1, requests("AIgroundReturnShowInters"))
    }

    @Test
    fun newsGridPagesTunesIntoTheGamePageAndOpensAddressesAfterTheAd() {
        val host = Host().start(NewsActivity::class.java).pass(2500)
        val grid = list(host)
        // The first page fills 20 cells, and two scrolls to the end bring the count to 45.
        assertEquals(20, grid.adapter!!.itemCount)
        assertEquals(listOf("纸牌接龙 2", "扫雷 2"), host.texts().drop(1).take(2))
        scrollDown(host)
        scrollDown(host)
        assertEquals(45, grid.adapter!!.itemCount)
        host.tap("方块消除 5")
        assertTrue(host.texts().contains(str(R.string.tune_loading_title_format, "方块消除 5")))
        // Tuning a game ends in the web view showing that game's page.
        host.pass(12000)
        val web = host.view("webView") as WebView
        assertTrue(web.isShown)
        assertEquals("https://games.example/play/41", shadowOf(web).lastLoadedUrl)

        fun address(text: String) {
            // pass(0) clears the debounce before each entry, and 3500 ms lets the ad play out.
            host.pass(0)
            host.type("etSearch", text).enter("etSearch")
            host.pass(3500)
        }
        val opens = requests("GANewsOpenWebReward")
        address("   ")
        // Blank input asks for no ad.
        assertEquals(opens, requests("GANewsOpenWebReward"))
        System.setProperty("ads.noReward", "true")
        address("example.org")
        assertEquals(str(R.string.news_search_ad_incomplete_toast), host.toast())
        // Without payout, a toast appears and the page stays where it was.
        assertEquals("https://games.example/play/41", shadowOf(web).lastLoadedUrl)
        System.clearProperty("ads.noReward")
        address("example.org")
        assertEquals("https://example.org", shadowOf(web).lastLoadedUrl)
        address("http://a.example/x")
        assertEquals("http://a.example/x", shadowOf(web).lastLoadedUrl)
        address("攻略 大全")
        // Words that are not an address become a search URL with a percent-encoded query, where
        // the space becomes %20.
        assertEquals("https://cn.bing.com/search?q=%E6%94%BB%E7%95%A5%20%E5%A4%A7%E5%85%A8", shadowOf(web).lastLoadedUrl)

        val tabInters = requests("GANewsTabInters")
        shadowOf(web).setCanGoBack(true)
        host.tap("btnTabBack")
        // With history, back calls goBack once; without history, it hides the web view.
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        host.tap("btnTabBack")
        assertFalse(web.isShown)
        host.tap("btnTabForward").tap("btnTabHome").tap("btnTabRefresh").settle(1000)
        assertEquals(20, grid.adapter!!.itemCount)
        // Back twice, forward, home and refresh each ask for a tab interstitial: 5 in total.
        assertEquals(tabInters + 5, requests("GANewsTabInters"))
        host.tap("btnTabMenu")
        assertTrue(host.texts().contains(str(R.string.user_center_title)))
        // The menu opens the user center and asks for one settings interstitial.
        assertEquals(1, requests("GANewsSettingsInters"))
    }

    @Test
    fun readerParserLengthFilterAndNewsPagingRules() {
        // The reader is lenient: unquoted keys, single quotes and escapes are read, and empty
        // array slots and a trailing comma are skipped. A missing colon still pairs d with e. The
        // repeated a keeps its first position but takes the value 9. The keyless :x is dropped, an
        // unclosed string runs to the end, and numbers come back as strings.
        val read = Reader("{a: 1, 'b': \"x\\u0041\\n\", c: [1, , 2,], d e, a: 9, :x, f: 'open").readValue() as Map<*, *>
        assertEquals(listOf("a", "b", "c", "d", "f"), read.keys.toList())
        assertEquals(listOf("9", "xA\n", listOf("1", "2"), "e", "open"), read.values.toList())

        // Groups with no options or no title are dropped, as are non-string options, so only two
        // groups remain.
        val panel = GameScriptParser.parse("{groups:[{title:画质, options:[流畅, 高清]}, {title:空, options:[]}, {options:[x]}, {title:'帧率', options:[30, {x:1}]}]}", "g")
        assertEquals(listOf(TuneGroup("画质", listOf("流畅", "高清")), TuneGroup("帧率", listOf("30"))), panel!!.groups)
        // Null, blank or unparseable input, an empty groups list or a top-level array all give
        // null.
        listOf(null, " ", "<<not a script>>", "{groups:[]}", "[1, 2]").forEach { assertNull(GameScriptParser.parse(it, "g")) }

        var cuts = 0
        // The filter caps the text at 30 characters and calls the callback once for each cut.
        val input = EditText(app).apply { filters = arrayOf(SearchLengthFilter { cuts++ }) }
        input.setText("a".repeat(30))
        input.append("b")
        assertEquals(30, input.length())
        assertEquals(1, cuts)

        // News paging: a failed page is asked again on retry; a short page, or reaching the total, ends it.
        System.setProperty(FAIL_ONCE, "tool/game/page:2")
        val host = Host()
        val news = NewsViewModel()
        news.loadFirstPage()
        host.settle()
        assertEquals("纸牌接龙 2", news.games.value!!.first().gameName)
        news.loadNextPage()
        host.settle()
        // The second page fails once and puts the state at FAILED.
        assertEquals(LoadState.FAILED, news.loadState.value)
        news.retry()
        host.settle()
        // A retry asks for the same page again and appends it.
        assertEquals("纸牌接龙 4", news.appendGames.value!!.first().gameName)
        news.loadNextPage()
        host.settle()
        news.loadNextPage()
        // No settle comes before this check, so IDLE shows that the call started no load once a
        // short page had ended paging.
        assertEquals(LoadState.IDLE, news.loadState.value)
        val full = JsonParser.parseString("{records: [${(1..20).joinToString { "{id: $it}" }}], total: 20}")
        // This override returns a full page of 20 with a total of 20.
        Host.backend.post("tool/game/page", public = true) { full }
        try {
            val exact = NewsViewModel()
            exact.loadFirstPage()
            host.settle()
            exact.loadNextPage()
            // Once the total is reached, asking for the next page starts nothing.
            assertEquals(LoadState.IDLE, exact.loadState.value)
        } finally {
            // The normal routes are registered again in finally, so the override does not leak
            // into other tests.
            Host.backend.registerGameRoutes()
        }
    }
}
