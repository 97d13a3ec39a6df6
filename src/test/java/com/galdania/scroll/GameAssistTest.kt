package com.galdania.scroll

import android.app.ActivityManager
import android.os.Process
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.repository.SystemRepository
import com.galdania.scroll.ui.main.MainActivity
import com.galdania.scroll.ui.news.NewsActivity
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

@RunWith(RobolectricTestRunner::class)
class GameAssistTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.backend
        AppDataManager.setSystemInfoData(runBlocking { SystemRepository().getSystemConfig() })
        guideShown(true)
        // The debounce stamp outlives a test while the clock starts again.
        AdShowManager::class.java.getDeclaredField("lastRewardAdRequestTime").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
    }

    @After
    fun tearDown() {
        System.clearProperty("ads.noReward")
        System.clearProperty(FAIL_ONCE)
    }

    private fun guideShown(shown: Boolean) = MainActivity::class.java.getDeclaredField("activateGuideShownThisLaunch")
        .apply { isAccessible = true }.setBoolean(null, shown)

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun requests(trigger: String) = Host.backend.adRecords.count { it.get("triggerPoint").asString == trigger && it.get("adBehavior").asString == "1" }

    private fun list(host: Host) = host.view("recyclerView") as RecyclerView

    private fun scrollDown(host: Host) {
        list(host).scrollBy(0, 100000)
        host.settle()
    }

    private fun tapOutsideDialog(host: Host) {
        val root = host.dialog()!!.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        host.settle()
    }

    /** Closing the fix popup ends the process: here the exit is stopped and seen as a SecurityException. */
    private fun assertTapEndsProcess(host: Host, target: String) {
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            val thrown = runCatching { host.tap(target) }.exceptionOrNull()
            assertTrue("$thrown", thrown is SecurityException)
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
    }

    @Test
    fun homeListPagesRetriesAsksForAdsAndShowsTheGuideOnce() {
        guideShown(false)
        System.setProperty(FAIL_ONCE, "home/index:2")
        val host = Host().start(MainActivity::class.java).advance(1500)
        assertTrue(host.texts().contains(str(R.string.activate_title)))
        host.back()
        assertEquals(str(R.string.activate_need_ad_toast), host.toast())
        tapOutsideDialog(host)
        assertEquals(str(R.string.activate_need_ad_toast), host.toast())
        host.tap("btnActivateNow").advance(2000)
        assertNull(host.dialog())
        assertEquals(1, requests("GAHomeBottomFeed"))
        assertEquals(1, requests("GAHomeInters"))

        assertEquals(21, list(host).adapter!!.itemCount)
        scrollDown(host)
        assertTrue(host.toast()!!.startsWith(str(R.string.list_load_failed_toast, "")))
        list(host).scrollToPosition(list(host).adapter!!.itemCount - 1)
        host.settle()
        host.tap(str(R.string.list_retry))
        assertEquals(26, list(host).adapter!!.itemCount)

        val again = Host().start(MainActivity::class.java).advance(1500)
        assertFalse(again.texts().contains(str(R.string.activate_title)))
    }
}
