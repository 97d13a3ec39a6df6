/*
 * Robolectric tests drive the app's activities against the in-process backend reached through
 * Host, log in before each test and clear the process-wide system config and reward debounce
 * afterwards. Each test starts an activity with Host, taps views by id or visible text and moves
 * the clock. It then checks screen text, toasts, started intents and the ad records the backend
 * collected. Rewarded flows go through the ad helper, which sets the ads.noReward system property
 * so one call plays an ad that either pays out or does not. The triggers helper lets a test
 * compare request counts before and after an action.
 */
package com.galdania.scroll

import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.repository.SystemRepository
import com.galdania.scroll.data.repository.UserRepository
import com.galdania.scroll.ui.activity.MainActivity
import com.galdania.scroll.ui.activity.home.AiGeneratePlanActivity
import com.galdania.scroll.ui.activity.home.AiRecommendActivity
import com.galdania.scroll.ui.activity.home.MajorRankingActivity
import com.galdania.scroll.ui.activity.home.PickLeakSchoolsActivity
import com.galdania.scroll.ui.activity.home.SchoolDetailActivity
import com.galdania.scroll.ui.common.PickerSummaryFormatter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.appCloses

@RunWith(RobolectricTestRunner::class)
class CollegeTest {
    /**
     * A getter, so each access reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun backendAndLogin() {
        // Only referenced, not stored: the access comes first so whatever Host.backend sets up
        // exists before the repositories below use it.
        Host.backend
        runBlocking {
            // The system config is fetched and stored before login, in the same holder forget()
            // clears; runBlocking keeps setup synchronous, so every test begins logged in.
            AppDataManager.setSystemInfoData(SystemRepository().getSystemConfig())
            UserRepository().login()
        }
    }

    /** The config and the rewarded ads' 3 s debounce are process-wide: leave none to other tests. */
    @After
    fun forget() {
        AppDataManager.setSystemInfoData(null)
        Host.noRewardDebounce()
    }


    /** Taps [target] (or "#n", the ranking's row n) and plays the rewarded ad that starts. */
    private fun Host.ad(target: String, rewarded: Boolean = true): Host {
        // The debounce is cleared first so a second ad call in the same test is not dropped as a
        // repeat within the 3 s window.
        Host.noRewardDebounce()
        // The property is the inverse of rewarded: rewarded = false stores "true", so the ad plays
        // but does not pay out.
        System.setProperty("ads.noReward", (!rewarded).toString())
        try {
            // "#3" drops the hash and clicks ranking row 3 through row(); any other target goes to
            // tap, which matches an id or a visible text.
            if (target.startsWith("#")) row(target.drop(1).toInt()).performClick() else tap(target)
            // 1500 ms of clock lets the ad play out; the finally clears the property even if the
            // tap or advance throws, so a no-reward setting cannot leak into the next call.
            return advance(1500)
        } finally {
            System.clearProperty("ads.noReward")
        }
    }

    /**
     * The default id is the home ranking list; other screens pass their own id, as the pick-leak
     * check does with pick_leak_list.
     */
    private fun Host.list(id: String = "ranking_list_recycler") = view(id) as RecyclerView
    private fun Host.row(i: Int): View {
        (list().layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i, 0)
        settle(100)
        return list().findViewHolderForAdapterPosition(i)!!.itemView
    }
    /**
     * Reads a TextView inside a compound form row that is found by its id string, such as the
     * value cell of row_interest.
     */
    private fun Host.inRow(row: String, id: Int) = view(row).findViewById<TextView>(id).text.toString()
    /**
     * Any dialog open at launch is dismissed so that later taps reach the page beneath it.
     */
    private fun Host.main() = start(MainActivity::class.java).also { dialog()?.dismiss() }
    private fun Host.text(id: String) = (view(id) as TextView).text.toString()
    /**
     * Records with adBehavior "1" count as ad requests; the trigger points keep backend order, so
     * counting one trigger before and after an action shows how many requests that action added.
     */
    private fun triggers() = Host.backend.adRecords.filter { it.get("adBehavior").asString == "1" }.map { it.get("triggerPoint").asString }


    @Test
    fun mainTabsIntersAndBackToExit() {
        val host = Host().main()
        assertTrue(host.texts().contains("高校排行榜"))
        // The baseline is taken after launch, so only the tab switches below are counted.
        val before = triggers().count { it == "CPMainTabSwitchInters" }
        host.tap("navigation_mine")
        assertTrue(host.texts().contains("常见问题"))
        host.tap("navigation_home").tap("navigation_mine")
        // The quick switches just above add no request: the count still equals the baseline.
        assertEquals(before, triggers().count { it == "CPMainTabSwitchInters" })
        host.tap("navigation_home").settle(500)
        // Going back to home with 500 ms of settle adds exactly one request, so the count becomes
        // before + 1.
        assertEquals(before + 1, triggers().count { it == "CPMainTabSwitchInters" })
        // The first back only shows the press-again toast; 600 ms gives the toast time to appear.
        host.back().advance(600)
        assertEquals("再按一次退出应用", host.toast())
        val closes = Host.backend.appCloses().size
        // A second back within that window leaves the app, and the backend gains exactly one
        // app-close record.
        assertTrue(Host.exits { host.back().advance(600) })
        assertEquals(closes + 1, Host.backend.appCloses().size)
    }

    @Test
    fun versionDialogOpensValidLinksRefusesOthersAndForcedCloseFinishes() {
        // The backend's first version record is changed in place; the finally puts back a valid
        // link and a non-forced flag so that later tests see the usual dialog.
        val version = Host.backend.dataList("versions")[0]
        try {
            var host = Host().start(MainActivity::class.java)
            host.view("update_btn").performClick()
            // With a valid link, the update button launches an ACTION_VIEW intent and the dialog
            // closes.
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
            assertNull(host.dialog())
            version.addProperty("apkPath", "not a link")
            // Each edit is followed by a new start, so the check runs on a dialog shown after the
            // change; with an apkPath that is not a link, only a toast appears.
            host = Host().start(MainActivity::class.java).tap("update_btn").advance(600)
            assertEquals("下载地址无效", host.toast())
            version.addProperty("isForceUpdate", true)
            host = Host().start(MainActivity::class.java).tap("close")
            // Once the update is forced, closing the dialog finishes the activity itself.
            assertTrue(host.controllers.last().get().isFinishing)
        } finally {
            version.addProperty("apkPath", "https://download.example/scroll-1.1.0.apk")
            version.addProperty("isForceUpdate", false)
        }
    }

    @Test
    fun rankingPagesRefreshesAndShowsAdRows() {
        val host = Host().main()
        assertEquals("共 31 所院校", host.text("ranking_list_subtitle"))
        // Item counts include ad rows, such as row 3 checked at the end, so they are not school
        // counts; the subtitle gives the school total.
        assertEquals(26, host.list().adapter!!.itemCount)
        (host.view("ranking_list_refresh") as SmartRefreshLayout).autoLoadMore()
        host.advance(1000)
        // After one load-more the list grows from 26 to 41 items and the end-of-data footer text
        // appears.
        assertEquals(41, host.list().adapter!!.itemCount)
        assertTrue(host.texts().contains("没有更多数据了"))
        (host.view("ranking_list_refresh") as SmartRefreshLayout).autoRefresh()
        host.advance(1000)
        // A refresh goes back to the first-page count and removes the footer.
        assertEquals(26, host.list().adapter!!.itemCount)
        assertFalse(host.texts().contains("没有更多数据了"))
        // Ad rows carry their label as the first child of the row's ViewGroup.
        assertEquals("广告", ((host.row(3) as ViewGroup).getChildAt(0) as TextView).text)
    }

    @Test
    fun rankingFilterAppliesAfterRewardAndClearingReloadsAll() {
        val host = Host().main()
        // A filter option is applied only after its rewarded ad; settle lets the list reload
        // before the checks.
        host.tap("ranking_filter_btn").ad("广东").settle()
        assertEquals("筛选：广东", host.text("ranking_filter_btn"))
        assertEquals("共 2 所院校", host.text("ranking_list_subtitle"))
        // An ad without payout leaves the earlier filter as it was, and the button text does not
        // change.
        host.tap("ranking_filter_btn").ad("理工", rewarded = false).settle()
        assertEquals("筛选：广东", host.text("ranking_filter_btn"))
        host.tap("ranking_filter_btn").ad("综合").settle()
        // Two applied options are joined with a separator, and the count narrows from 2 to 1.
        assertEquals("筛选：广东·综合", host.text("ranking_filter_btn"))
        assertEquals("共 1 所院校", host.text("ranking_list_subtitle"))
        host.tap("ranking_filter_btn").ad("西藏").settle()
        // An option with no matching school shows the empty state instead of rows.
        assertEquals(View.VISIBLE, host.view("ranking_empty_state").visibility)
        // Clearing the filter needs no ad, and it restores the full count of 31 and hides the
        // empty state.
        host.tap("ranking_filter_btn").tap("清空筛选").settle()
        assertEquals("筛选", host.text("ranking_filter_btn"))
        assertEquals("共 31 所院校", host.text("ranking_list_subtitle"))
        assertEquals(View.GONE, host.view("ranking_empty_state").visibility)
    }

    @Test
    fun topThreeStayLockedUntilRewardAndRowsOpenDetailOrToast() {
        val host = Host().main()
        // An unpaid ad on row 0 keeps the locked text in place of the school name.
        host.ad("#0", rewarded = false)
        assertEquals("看广告解锁前三名", host.row(0).findViewById<TextView>(R.id.school_name).text)
        host.ad("#0")
        assertEquals("东川大学", host.row(0).findViewById<TextView>(R.id.school_name).text)
        // After a paid ad on row 0, row 1 still shows the locked text.
        assertEquals("看广告解锁前三名", host.row(1).findViewById<TextView>(R.id.school_name).text)
        host.row(5).performClick()
        host.advance(600)
        // A school without detail gives a toast and opens nothing, while row 4 opens
        // SchoolDetailActivity with its id as the extra.
        assertEquals("该院校暂无详情", host.toast())
        host.row(4).performClick()
        host.settle()
        assertEquals("U0004", host.activity.intent.getStringExtra(SchoolDetailActivity.EXTRA_UNIV_UP))
    }

    @Test
    fun schoolDetailUnlocksOnlyAfterAFullyWatchedAd() {
        // The detail screen gets the school id through EXTRA_UNIV_UP.
        val host = Host().start(Intent(app, SchoolDetailActivity::class.java).putExtra(SchoolDetailActivity.EXTRA_UNIV_UP, "U0004"))
        assertEquals("南岭大学", host.text("school_hero_name"))
        assertEquals(View.GONE, host.view("school_reason_content").visibility)
        // Each section has its own unlock button, and an unpaid ad leaves the section hidden.
        host.ad("school_reason_unlock_btn", rewarded = false)
        assertEquals(View.GONE, host.view("school_reason_content").visibility)
        host.ad("school_reason_unlock_btn")
        assertEquals(View.VISIBLE, host.view("school_reason_content").visibility)
        assertEquals(View.GONE, host.view("school_contact_content").visibility)
        host.ad("school_contact_unlock_btn")
        assertEquals(View.VISIBLE, host.view("school_contact_content").visibility)
        // A contact field with no data shows a placeholder rather than an empty value.
        assertEquals("暂无信息", host.inRow("school_contact_row_phone", R.id.contact_row_value))
        // Started without the id extra, the detail activity finishes at once.
        assertTrue(Host().start(SchoolDetailActivity::class.java).activity.isFinishing)
    }

    @Test
    fun homeFeaturesPlayAnAdOnceThenOpenAndFaqRevealsOnPayout() {
        val host = Host().main().tap("navigation_mine")
        val answer = "按分数从高到低排序，依次检索考生填报的志愿，遇到符合条件的院校即投档。"
        assertTrue(host.texts().contains("平行志愿是怎么投档的？"))
        assertFalse(host.texts().contains(answer))
        // The FAQ answer is shown only after a paid ad; 500 ms lets the reveal take place.
        host.ad("faq_unlock").settle(500)
        assertTrue(host.texts().contains(answer))
        // An unpaid ad keeps the user on the main activity.
        host.ad("feature_ai_plan", rewarded = false)
        assertTrue(host.activity is MainActivity)
        host.ad("feature_ai_plan")
        assertTrue(host.activity is AiGeneratePlanActivity)
        val asked = triggers().size
        // Once paid, a later tap opens the plan screen directly, and the request count stays the
        // same.
        host.back().tap("feature_ai_plan")
        assertTrue(host.activity is AiGeneratePlanActivity)
        assertEquals(asked, triggers().size)
        host.back()
        // The expert entry ends the app once its ad plays.
        assertTrue(Host.exits { host.ad("feature_expert") })
    }

    @Test
    fun aiFormsPickWithinLimitsAndSubmitExitsAfterBothAds() {
        var host = Host().start(AiRecommendActivity::class.java)
        // The interest picker is multi-select, and its choices are shown joined in the row.
        host.tap("row_interest").tap("教育").tap("法律").tap("确定")
        assertEquals("教育、法律", host.inRow("row_interest", R.id.form_row_value))
        host = Host().start(AiGeneratePlanActivity::class.java)
        // The province picker keeps one choice: the second tap replaces the first.
        host.tap("row_province").tap("北京").tap("上海").tap("确定")
        assertEquals("上海", host.inRow("row_province", R.id.form_row_value))
        // The city picker is capped at 3; the fourth tap only shows the limit toast and is not
        // added.
        host.tap("row_city").tap("北京").tap("上海").tap("广州").tap("深圳").advance(600)
        assertEquals("最多选择3项", host.toast())
        host.tap("确定")
        assertEquals("北京、上海、广州", host.inRow("row_city", R.id.form_row_value))
        // The score field takes numbers only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, host.view("row_score").findViewById<EditText>(R.id.form_row_input).inputType)
        val closes = triggers().count { it == "CPDialogCloseShowInters" }
        // Closing the submit dialog without an ad adds one dialog-close interstitial request.
        host.tap("btn_submit").tap("close")
        assertEquals(closes + 1, triggers().count { it == "CPDialogCloseShowInters" })
        // Submitting needs two paid ads: the first one updates the progress to 1/2, and the second
        // ends the app.
        host.tap("btn_submit").ad("watch_ad")
        assertEquals("已观看 1/2", host.text("dialog_progress"))
        assertTrue(Host.exits { host.ad("watch_ad") })
    }

    @Test
    fun majorRankingTabsAndAdBarAndPickLeakListComeFromAssets() {
        var host = Host().start(MajorRankingActivity::class.java)
        assertTrue(host.texts().contains("1. 计算机科学与技术"))
        (host.view("ranking_tabs") as TabLayout).getTabAt(1)!!.select()
        host.settle()
        assertTrue(host.texts().contains("1. 公共事业管理"))
        val asked = triggers().count { it == "CPDialogCloseShowInters" }
        // Tapping the ad bar adds one dialog-close interstitial request.
        host.tap("ranking_ad_bar")
        assertEquals(asked + 1, triggers().count { it == "CPDialogCloseShowInters" })
        host = Host().start(PickLeakSchoolsActivity::class.java)
        assertEquals(3, host.list("pick_leak_list").adapter!!.itemCount)
    }

    @Test
    fun pickerSummaryShowsUpToThreeInFullThenTruncates() {
        // An empty list gives null by default, or an empty string when includeZeroAsNull is false.
        assertNull(PickerSummaryFormatter.format(emptyList()))
        assertEquals("", PickerSummaryFormatter.format(emptyList(), includeZeroAsNull = false))
        assertEquals("北京、上海", PickerSummaryFormatter.format(listOf("北京", "上海")))
        // With four items, the output keeps the first two whole, shortens the third and puts an
        // ellipsis in place of the rest.
        assertEquals("北京市、上海、广州市……", PickerSummaryFormatter.format(listOf("北京市", "上海", "广州市区", "深圳")))
    }
}
