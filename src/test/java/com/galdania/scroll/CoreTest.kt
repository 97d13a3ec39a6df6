/*
 * Robolectric tests cover app-wide pieces: the crash handler, the keep-alive service, ad event
 * reporting, the payment result entry, VIP expiry, ad config fallback and request headers. Each
 * test first logs in against the backend reached through Host. It then checks what the backend
 * recorded or what the shared singletons now hold.
 */
package com.galdania.scroll

import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.galdania.scroll.ad.AdShowManager
import com.galdania.scroll.ad.AdTrigger
import com.galdania.scroll.ad.Config
import com.galdania.scroll.ad.adaction.RewardAdStateDelegate
import com.galdania.scroll.common.utils.CrashHandler
import com.galdania.scroll.common.utils.SpUtil
import com.galdania.scroll.data.api.config.CommonHeaders
import com.galdania.scroll.data.model.remote.system.AD
import com.galdania.scroll.data.model.remote.user.UserInfoData
import com.galdania.scroll.service.KeepAliveService
import com.galdania.scroll.wxapi.DYPayEntryActivity
import com.galdania.scroll.wxapi.DouyinPayResultHolder
import com.galdania.scroll.data.repository.UserRepository
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The cast to App gives access to setUserInfo and to the companion values checked below.
     */
    private val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun backendAndLogin() {
        Host.backend
        runBlocking { UserRepository().login() }
    }

    @Test
    fun appStartsWithCrashHandlerServiceAndForegroundHooks() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        // An activity is started first; the check below reads the next service that the
        // application started after it.
        Host().start(Intent(app, DYPayEntryActivity::class.java).setData(Uri.parse("scroll://pay?result=cancel")))
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)
        // The service is built from the captured intent and run through startCommand, so the check
        // sees the notification it posts in the foreground.
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun crashIsReportedToTheBackend() {
        val before = Host.backend.errorLogs.size
        val handler = Thread.getDefaultUncaughtExceptionHandler() as CrashHandler
        // Wrapped so that an exception thrown out of the handler does not fail the test; only the
        // backend log is checked.
        runCatching { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }
        val logs = Host.backend.errorLogs
        assertEquals(before + 1, logs.size)
        assertTrue(logs.last().toString().contains("boom"))
    }

    @Test
    fun adEventsReachTheBackendWithTriggerAndGroup() {
        val host = Host()
        // A bare AppCompatActivity is enough to host the rewarded ad.
        val activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val before = Host.backend.adRecords.size
        AdShowManager.showRewardAd(activity, object : RewardAdStateDelegate(
            App.adsViewModel, AdTrigger.CP_FIRST_REWARDED.value, "group-1", loadingDialog = null
        ) {}, false)
        // The test waits until at least three new records arrive; the behaviours are sorted
        // because their arrival order is not fixed.
        host.advance(1200).waitFor { Host.backend.adRecords.size >= before + 3 }
        val records = Host.backend.adRecords.drop(before)
        val behaviours = records.map { it.get("adBehavior").asString }.sorted()
        assertEquals(listOf("1", "2", "4"), behaviours)
        // Every new record carries the group id passed in and the trigger string taken from the
        // enum value.
        assertTrue(records.all { it.get("adGroupId").asString == "group-1" && it.get("triggerPoint").asString == "CPFirstRewared" })
    }

    @Test
    fun douyinPayEntryPublishesTheResult() {
        val controller = Robolectric.buildActivity(
            DYPayEntryActivity::class.java,
            Intent(app, DYPayEntryActivity::class.java).setData(Uri.parse("scroll://pay?result=success"))
        ).setup()
        // Idling the main looper lets posted work run before the holder is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A success result in the data URI is published as 0, and the entry activity finishes.
        assertEquals(0, DouyinPayResultHolder.result.value)
        assertTrue(controller.get().isFinishing)
        // A pay_result extra is passed through as it is: -2 here.
        Robolectric.buildActivity(DYPayEntryActivity::class.java, Intent().putExtra("pay_result", -2)).setup()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(-2, DouyinPayResultHolder.result.value)
    }

    @Test
    fun vipCountsOnlyBeforeAParseableExpiry() {
        // VIP holds only for an expiry ahead of now in the same date-time layout; a past time,
        // another layout or null all give false.
        app.setUserInfo(UserInfoData(expireTime = "2999-01-01 00:00:00"))
        assertTrue(App.isVIP)
        app.setUserInfo(UserInfoData(expireTime = "2000-01-01 00:00:00"))
        assertFalse(App.isVIP)
        app.setUserInfo(UserInfoData(expireTime = "2999/01/01"))
        assertFalse(App.isVIP)
        app.setUserInfo(UserInfoData(expireTime = null))
        assertFalse(App.isVIP)
    }

    @Test
    fun adConfigFallsBackFieldByField() {
        // Each field falls back on its own: the present appId is used, a null reward id gets the
        // built-in default, and an absent splash id becomes an empty string.
        Config.setAdConfig(AD(appId = "remote-app", rewardId = null))
        assertEquals("remote-app", Config.getAppId())
        assertEquals("YOUR_TAKU_REWARD_ID", Config.getRewardPlacementID())
        assertEquals("", Config.getCsjSplashAdId())
    }

    @Test
    fun tokenHeaderOnlyWhenATokenIsStored() {
        // An empty stored token adds no satoken header, while a stored token is sent as it is,
        // next to an adId header of "0".
        SpUtil.putString(app, "TOKEN", "")
        assertNull(CommonHeaders.applyTo(Request.Builder().url("http://127.0.0.1/")).build().header("satoken"))
        SpUtil.putString(app, "TOKEN", "t-1")
        val request = CommonHeaders.applyTo(Request.Builder().url("http://127.0.0.1/")).build()
        assertEquals("t-1", request.header("satoken"))
        assertEquals("0", request.header("adId"))
    }
}
