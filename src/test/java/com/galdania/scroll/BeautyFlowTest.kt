/*
 * Robolectric tests of the beauty flow: launch through the splash screens, front ads, the guide,
 * the home tabs, node steps, BeautyRewardHelper and BeautyStore. Each test drives activities
 * through Host and checks screen texts, toasts, values in SpUtil, AppDataManager and the backend's
 * recorded open-app and ad requests. setUp clears ad data, the user and the loading node step.
 * tearDown restores the system properties, so a test that points scroll.backend at a closed port
 * does not affect the next one.
 */
package com.galdania.scroll

import android.content.Intent
import android.os.Looper
import android.view.View
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.BeautyRewardHelper
import com.galdania.scroll.common.utils.BeautyStore
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.model.remote.ad.AdData
import com.galdania.scroll.data.model.remote.user.UserInfoData
import com.galdania.scroll.data.repository.UserRepository
import com.galdania.scroll.ui.activity.BeautyGuideActivity
import com.galdania.scroll.ui.activity.BeautyMainActivity
import com.galdania.scroll.ui.activity.BeautyMineActivity
import com.galdania.scroll.ui.activity.BeautyNodeServiceActivity
import com.galdania.scroll.ui.activity.SplashActivity
import com.galdania.scroll.ui.activity.SplashAdsActivity
import com.galdania.scroll.ui.dialog.beauty.BeautyLoadingDialog
import com.galdania.scroll.ui.dialog.beauty.BeautySupportDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BeautyFlowTest {
    /**
     * Read on each use, so every test gets the current Robolectric application.
     */
    private val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUp() {
        Host.backend
        AppDataManager.setAdData(null)
        app.setUserInfo(UserInfoData())
        // -1 leaves no node step marked as loading; the store test shows loadingStep otherwise
        // holds a step index.
        BeautyStore.setNodeLoadingStep(-1)
        Host.noRewardDebounce()
    }

    @After
    fun tearDown() {
        AppDataManager.setSystemInfoData(null)
        AppDataManager.setAdData(null)
        // Undoes the property settings of the no-reward and backend-down tests: ads.noReward is
        // cleared and scroll.backend points back at Host.backend.url.
        System.clearProperty("ads.noReward")
        System.setProperty("scroll.backend", Host.backend.url)
    }


    /**
     * Settles 100 ms at a time until done holds or ms of wall-clock time have passed. It returns
     * the Host either way, so the caller's assertion reports a timeout.
     */
    private fun Host.until(ms: Long = 8000, done: Host.() -> Boolean): Host {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) settle(100)
        return this
    }


    @Test
    fun launchLoadsConfigLogsInAndShowsTheSplashAdThenTheFrontAds() {
        // The count is taken first, so the test only needs a new open-app record, not an exact
        // number.
        val opens = Host.backend.openAppRecords.size
        val host = Host().start(SplashActivity::class.java).until { activity is SplashAdsActivity }
        assertTrue(host.activity is SplashAdsActivity)
        assertEquals(3, AppDataManager.getAdData()?.numberOfAds)
        assertEquals("1", AppDataManager.getSystemInfoData()?.ad?.id)
        assertTrue(App.initAdSdkSuccess)
        assertTrue(App.userInfo.id.isNotEmpty())
        assertTrue(SpUtil.getStringOrEmpty(app, "TOKEN").isNotEmpty())
        assertEquals("official", SpUtil.getString(app, "KEY_CHANNEL"))
        assertTrue(Host.backend.openAppRecords.size > opens)
        // The splash ad must have been requested with the CP_BEAUTY_LOAD_SPLASH trigger point.
        assertTrue(Host.backend.adRecords.any { it.get("triggerPoint").asString == AdTrigger.CP_BEAUTY_LOAD_SPLASH.value })
    }

    @Test
    fun staleTokenIsReplacedAndARiskUserGoesStraightToTheGuide() {
        // A stale token and a risk flag are set before launch. Launch must replace the token and
        // skip the front ads.
        SpUtil.putString(app, "TOKEN", "stale")
        SpUtil.putString(app, "RISK_STATUS", "1")
        val host = Host().start(SplashActivity::class.java).until { activity is BeautyGuideActivity }
        assertTrue(host.activity is BeautyGuideActivity)
        val token = SpUtil.getStringOrEmpty(app, "TOKEN")
        assertTrue(token.isNotEmpty() && token != "stale")
    }

    @Test
    fun backendDownStillMovesOnAfterSevenSeconds() {
        // Port 9 on localhost refuses connections, so every request fails. At 4000 ms the splash
        // is still shown; by 7500 ms it has moved to the guide.
        System.setProperty("scroll.backend", "http://127.0.0.1:9/")
        val host = Host().start(SplashActivity::class.java).advance(4000)
        assertTrue(host.activity is SplashActivity)
        host.advance(3500)
        assertTrue(host.activity is BeautyGuideActivity)
    }

    @Test
    fun goMainPicksTheScreenByNetworkFrontAdsVipAndRisk() {
        // Reflection calls the private goMain on a fresh SplashActivity for each case, testing the
        // choice of screen apart from the launch chain.
        val goMain = SplashActivity::class.java.getDeclaredMethod("goMain").apply { isAccessible = true }
        System.setProperty("scroll.backend", "http://127.0.0.1:9/")
        val host = Host()
        // Idles the main looper for ms, then returns the simple name of the next started activity,
        // or null if none started.
        fun started(ms: Long): String? {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            return shadowOf(app).nextStartedActivity?.component?.className?.substringAfterLast('.')
        }
        fun pick(): String? {
            goMain.invoke(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
            return started(600)
        }
        // Only online, numberOfAds > 0, no VIP and no risk lead to SplashAdsActivity. Offline
        // starts nothing and shows a toast, and the pending timer moves on once online. Zero or
        // missing ads, a far-future expireTime (VIP) or RISK_STATUS 1 each lead to the guide.
        AppDataManager.setAdData(AdData(numberOfAds = 3))
        host.online(false)
        assertNull(pick())
        assertEquals("网络未连接", host.toast())
        host.online(true)
        assertEquals("the timer goes on and moves on once online", "SplashAdsActivity", started(8000))
        assertEquals("SplashAdsActivity", pick())
        AppDataManager.setAdData(AdData(numberOfAds = 0))
        assertEquals("BeautyGuideActivity", pick())
        AppDataManager.setAdData(null)
        assertEquals("BeautyGuideActivity", pick())
        AppDataManager.setAdData(AdData(numberOfAds = 3))
        app.setUserInfo(UserInfoData(expireTime = "2999-01-01 00:00:00"))
        assertEquals("BeautyGuideActivity", pick())
        app.setUserInfo(UserInfoData())
        SpUtil.putString(app, "RISK_STATUS", "1")
        assertEquals("BeautyGuideActivity", pick())
    }

    @Test
    fun frontAdsCountOnlyFullyWatchedAdsThenOpenTheGuide() {
        runBlocking { UserRepository().login() }
        AppDataManager.setAdData(AdData(numberOfAds = 2, titleOfAds = "看广告"))
        val host = Host().start(Intent(app, SplashAdsActivity::class.java).putExtra("initAllConfigSuccess", true))
        // With ads.noReward the ad ends without a reward, so the counter stays at 0/2.
        System.setProperty("ads.noReward", "true")
        host.tap("观看广告").advance(1200)
        assertTrue("看广告 0/2" in host.texts())
        System.clearProperty("ads.noReward")
        Host.noRewardDebounce()
        host.tap("观看广告").advance(1200)
        assertTrue("看广告 1/2" in host.texts())
        Host.noRewardDebounce()
        // The second fully watched ad meets numberOfAds 2 and opens the guide. The look count and
        // first-look flag are then saved.
        host.tap("观看广告").until { activity is BeautyGuideActivity }
        assertTrue(host.activity is BeautyGuideActivity)
        assertEquals(1, SpUtil.getInt(app, "KEY_USER_LOOK_COUNT"))
        assertTrue(SpUtil.getBoolean(app, "FIRST_LOOK_ADS"))
    }

    @Test
    fun guideAsksForThreeAdsThenOpensTheHomeAndNextTimeExits() {
        runBlocking { UserRepository().login() }
        val host = Host().start(BeautyGuideActivity::class.java).tap("ll_start_card")
        assertTrue(host.dialog() is BeautySupportDialog)
        // Three support taps each add one watched ad. The text is checked only after the first
        // two, because the third opens the home screen.
        repeat(3) {
            Host.noRewardDebounce()
            host.tap("tv_support").advance(1200)
            if (it < 2) assertTrue("已观看 ${it + 1}/3" in host.texts())
        }
        host.until { activity is BeautyMainActivity }
        assertTrue(host.activity is BeautyMainActivity)
        // The first guide activity must be finishing after the home screen opens.
        assertTrue(host.controllers.first().get().isFinishing)

        val guide = Host().start(BeautyGuideActivity::class.java).tap("ll_start_card")
        // On a second guide, "下次一定" ends the process, which Host.exits detects.
        assertTrue(Host.exits { guide.tap("下次一定") })
        assertTrue(guide.activity.isFinishing)
    }

    @Test
    fun homeShowsTheNodeStateAndTheTabsSwitch() {
        BeautyStore.setNodeStepDone(0, true)
        val host = Host().start(BeautyMainActivity::class.java)
        // With step 0 done, the home screen shows 1 of 3 steps completed.
        assertTrue(host.texts().containsAll(listOf("Scroll", "节点服务未运行（已完成 1/3 步）", "首页", "我的")))
        host.tap("ll_tab_mine")
        assertTrue(host.activity is BeautyMineActivity)
        assertTrue(host.texts().any { it.startsWith("为保证游戏安全运行") })
        host.tap("ll_tab_home")
        assertTrue(host.activity is BeautyMainActivity)
        host.tap("ll_node_service")
        assertTrue(host.activity is BeautyNodeServiceActivity)
    }

    @Test
    fun nodeStepsUnlockByAdLoadStayDoneAndLaunchExits() {
        runBlocking { UserRepository().login() }
        val host = Host().start(BeautyNodeServiceActivity::class.java)
        // The launch button stays hidden until all node steps are done.
        assertEquals(View.GONE, host.view("tv_launch_node").visibility)
        host.tap("去完成").advance(1200)
        assertTrue("加载中…" in host.texts())
        // 1200 + 3100 ms after the tap, step 0 is saved as done.
        host.advance(3100)
        assertTrue(BeautyStore.isNodeStepDone(0))
        assertTrue("已完成" in host.texts())

        val ads = Host.backend.adRecords.size
        Host.noRewardDebounce()
        // A reopened screen keeps step 0 done. Tapping it sends no new ad request, so the record
        // count is unchanged.
        val again = Host().start(BeautyNodeServiceActivity::class.java)
        again.tap("已完成").settle(600)
        assertEquals(ads, Host.backend.adRecords.size)
        assertTrue("已完成" in again.texts())

        // Steps 1 and 2 are set straight in the store; after a short settle the open screen shows
        // the running state.
        BeautyStore.setNodeStepDone(1, true)
        BeautyStore.setNodeStepDone(2, true)
        again.settle(100)
        assertEquals("节点服务运行中", (again.view("tv_node_state") as android.widget.TextView).text)
        again.tap("tv_launch_node")
        assertTrue(again.dialog() is BeautyLoadingDialog)
        // 5200 ms covers the 5000 ms of BeautyLoadingDialog, after which the process ends.
        assertTrue(Host.exits { again.advance(5200) })
    }

    @Test
    fun rewardHelperGrantsOnlyAFullyWatchedAdAndPassesRiskUsers() {
        runBlocking { UserRepository().login() }
        val host = Host().start(BeautyGuideActivity::class.java)
        val results = mutableListOf<Boolean>()
        val helper = BeautyRewardHelper(host.activity, null, AdTrigger.CP_BEAUTY_GUIDE_REWARD)
        helper.onResult = { results += it }
        System.setProperty("ads.noReward", "true")
        // Without a reward the result is false and a toast explains why. A full ad gives true.
        // With RISK_STATUS 1 the result is true with no ad request at all.
        helper.showAd()
        host.advance(3000)
        assertEquals(listOf(false), results)
        assertEquals("未观看完整广告，暂时无法解锁内容", host.toast())
        System.clearProperty("ads.noReward")
        Host.noRewardDebounce()
        helper.showAd()
        host.advance(1200)
        assertEquals(listOf(false, true), results)
        SpUtil.putString(app, "RISK_STATUS", "1")
        val ads = Host.backend.adRecords.size
        helper.showAd()
        assertEquals(listOf(false, true, true), results)
        assertEquals(ads, Host.backend.adRecords.size)
    }

    @Test
    fun storeCountsAllStepsOnlyWhenEachIsDoneAndKeepsThem() {
        // All steps count as done only when steps 0, 1 and 2 are each done. The loading step is
        // kept apart from the done set. Unsetting a step makes the result false again. Done flags
        // are also saved under BEAUTY_NODE_STEP_DONE_<index>.
        assertFalse(BeautyStore.isAllNodeStepsDone())
        BeautyStore.setNodeStepDone(0, true)
        BeautyStore.setNodeStepDone(2, true)
        assertFalse(BeautyStore.isAllNodeStepsDone())
        BeautyStore.setNodeLoadingStep(1)
        assertEquals(setOf(0, 2), BeautyStore.state.value?.doneSteps)
        assertEquals(1, BeautyStore.state.value?.loadingStep)
        BeautyStore.setNodeStepDone(1, true)
        assertTrue(BeautyStore.isAllNodeStepsDone())
        BeautyStore.setNodeStepDone(1, false)
        assertFalse(BeautyStore.isAllNodeStepsDone())
        assertTrue(SpUtil.getBoolean(app, "BEAUTY_NODE_STEP_DONE_2"))
    }
}
