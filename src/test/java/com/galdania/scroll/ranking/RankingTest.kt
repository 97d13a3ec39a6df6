/*
 * Drives RankingActivity end to end through Host against the shared backend server. Each test logs
 * in, opens the screen for one AI config id, then taps, refreshes or sets view-model data and
 * checks the bound views, toasts, dialogs and backend records. Rewarded ads arrive as AdManager's
 * scheduled callbacks, so waits must cover its 1000 ms play time. The ads.noReward property
 * switches the reward off for a show. The backend lives for the whole run, so intimacy added in
 * one test can still be there in another.
 */
package com.galdania.scroll.ranking

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galdania.scroll.App
import com.galdania.scroll.Host
import com.galdania.scroll.R
import com.galdania.scroll.common.utils.NicknameGenerator
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.model.remote.ranking.IntimacyRankingData
import com.galdania.scroll.data.repository.SystemRepository
import com.galdania.scroll.data.repository.UserRepository
import com.galdania.scroll.ui.activity.RankingActivity
import com.galdania.scroll.ui.dialog.chat.ChangeAppellationDialog
import com.galdania.scroll.ui.dialog.rank.RankSelectAIDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RankingTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var host: Host
    private val screen get() = host.activity as RankingActivity

    @Before
    fun session() {
        // Reading backend starts the server on first use and sets the scroll.backend property to
        // its URL, which must happen before any repository call below.
        Host.backend
        // Login and user info are loaded before any activity starts, so the app already holds the
        // user when the screen reads it.
        runBlocking {
            UserRepository().login()
            app.setUserInfo(UserRepository().findUserInfo())
        }
        // Clears AdShowManager's wall-clock debounce so this test's first rewarded ad is not
        // dropped because of an earlier test.
        Host.noRewardDebounce()
        // Host is created after login; its init sets up the manifest provider and reports the
        // network online.
        host = Host()
    }

    @After
    fun tidy() {
        // Drops the system config that closingTheNicknameDialogAsksForAnInterstitial loads, so
        // interstitials stay off for whatever test runs next.
        AppDataManager.setSystemInfoData(null)
        Host.noRewardDebounce()
    }


    /**
     * The AI is chosen through the aiAdConfigId extra; the 800 ms settle lets the first config and
     * ranking requests return before views are read.
     */
    private fun open(aiId: String) = host.start(Intent(app, RankingActivity::class.java).putExtra("aiAdConfigId", aiId)).settle(800)

    /**
     * Reads the name in the ranking row at adapter position i; the !! fails when that row is not
     * laid out.
     */
    private fun rowName(list: RecyclerView, i: Int) =
        list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<android.widget.TextView>(R.id.name).text.toString()

    @Test
    fun rankingLoadsAndPullToRefreshReloads() {
        open("1")
        val b = screen.binding
        // Config 1 starts unranked with zero intimacy, under another user's top row.
        assertEquals("林小雨", b.aiName.text.toString())
        assertEquals("未上榜", b.tvRankingNumber.text.toString())
        assertEquals("0", b.intimacy.text.toString())
        assertEquals("晚风", rowName(b.recyclerView, 0))
        // Five reward_video adds raise intimacy to 50, 10 each, enough to put the user in the
        // first row, so the rank icon replaces the rank number.
        runBlocking { repeat(5) { UserRepository().aiIntimacyAdd("1", "reward_video") } }
        // autoRefresh triggers the same reload a pull-down would; 1500 ms gives the backend time
        // to answer.
        b.refreshLayout.autoRefresh()
        host.settle(1500)
        assertEquals(View.VISIBLE, b.ivRankingIcon.visibility)
        assertEquals(View.GONE, b.tvRankingNumber.visibility)
        assertEquals("50", b.intimacyValue.text.toString())
        assertEquals(NicknameGenerator.generate(App.userInfo.id), rowName(b.recyclerView, 0))
    }

    @Test
    fun rankDisplayRule() {
        open("3")
        val b = screen.binding
        // Pushes data into rankingResult directly, bypassing the backend; the resumed activity's
        // observer runs during setValue, so the next assertions already see the bound views.
        fun show(rank: String?) = screen.viewModel.rankingResult.setValue(IntimacyRankingData(myRankNo = rank, myIntimacyValue = "9"))
        // Rank 2 shows the icon and hides the number; an empty rank shows the unranked text at 10
        // sp; rank 7 shows the number itself at 15 sp.
        show("2")
        assertEquals(View.VISIBLE, b.ivRankingIcon.visibility)
        assertEquals(View.GONE, b.tvRankingNumber.visibility)
        show("")
        assertEquals(View.GONE, b.ivRankingIcon.visibility)
        assertEquals("未上榜", b.tvRankingNumber.text.toString())
        // textSize is in pixels; dividing by scaledDensity gives sp, checked within 0.01.
        assertEquals(10f, b.tvRankingNumber.textSize / b.root.resources.displayMetrics.scaledDensity, 0.01f)
        show("7")
        assertEquals(View.VISIBLE, b.tvRankingNumber.visibility)
        assertEquals("7", b.tvRankingNumber.text.toString())
        assertEquals(15f, b.tvRankingNumber.textSize / b.root.resources.displayMetrics.scaledDensity, 0.01f)
        assertEquals("9", b.intimacy.text.toString())
    }

    @Test
    fun climbPlaysRewardedAdThenAddsIntimacy() {
        open("2")
        // Intimacy for config 2 may already be above zero from another test on the shared backend,
        // so the count starts from what the screen shows.
        val before = screen.binding.intimacy.text.toString().toInt()
        // The tap shows a rewarded ad whose reward arrives 1000 ms later; 2500 ms covers that plus
        // the add request and reload.
        host.tap("intimacyUp").settle(2500)
        assertEquals("${before + 10}", screen.binding.intimacy.text.toString())
        assertEquals("${before + 10}", screen.binding.intimacyValue.text.toString())
        // The backend must match the screen, so the add was sent and not only displayed.
        val onBackend = runBlocking { UserRepository().aiIntimacyRanking("2", 0) }.myIntimacyValue
        assertEquals("${before + 10}", onBackend)
    }

    @Test
    fun adClosedEarlyAddsNothing() {
        open("2")
        val before = screen.binding.intimacy.text.toString()
        // AdManager reads this property when the ad is shown, so it must be set before the tap;
        // finally clears it even if the tap throws.
        System.setProperty("ads.noReward", "true")
        try {
            host.tap("intimacyUp").settle(2500)
        } finally {
            System.clearProperty("ads.noReward")
        }
        // Without onReward the app shows this toast, and neither the screen nor the backend
        // changes.
        assertEquals("广告未完整观看", host.toast())
        assertEquals(before, screen.binding.intimacy.text.toString())
        assertEquals(before, runBlocking { UserRepository().aiIntimacyRanking("2", 0) }.myIntimacyValue)
    }

    @Test
    fun selectingAnAiReloadsConfigAndRanking() {
        open("1")
        host.tap("selectAi")
        val dialog = host.dialog() as RankSelectAIDialog
        assertTrue(host.texts().containsAll(listOf("林小雨", "顾北辰", "苏沐")))
        // Clicks the view with id sure inside the row at adapter position 1, the second AI in the
        // dialog's list.
        dialog.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!
            .itemView.findViewById<View>(R.id.sure).performClick()
        host.settle(800)
        // Choosing closes the dialog and reloads both the header and the ranking for the chosen
        // AI.
        assertFalse(dialog.isShowing)
        assertEquals("顾北辰", screen.binding.aiName.text.toString())
        assertEquals("橘子汽水", rowName(screen.binding.recyclerView, 0))
    }

    @Test
    fun nicknameChangeIsSentAndRankingReloadsWithIt() {
        // One add before opening puts the user into config 3's ranking, so the first row shows the
        // user's name once the screen loads.
        runBlocking { UserRepository().aiIntimacyAdd("3", "reward_video") }
        open("3")
        val generated = NicknameGenerator.generate(App.userInfo.id)
        // With no nickname set, the screen shows the name NicknameGenerator builds from the user
        // id.
        assertEquals(generated, screen.binding.name.text.toString())
        assertEquals(generated, rowName(screen.binding.recyclerView, 0))
        host.tap("changeNickname")
        assertTrue(host.dialog() is ChangeAppellationDialog)
        // tap looks in the dialog's views before the activity's, so sure resolves to the dialog's
        // button.
        host.type("etNickname", "小雨的粉丝").tap("sure").settle(800)
        assertFalse(host.dialog() is ChangeAppellationDialog)
        assertEquals("更改成功，请等待审核", host.toast())
        // After the change, the ranking is reloaded with the new nickname, and the backend stores
        // it on the user.
        assertEquals("小雨的粉丝", rowName(screen.binding.recyclerView, 0))
        assertEquals("小雨的粉丝", runBlocking { UserRepository().userInfoDetail() }.userNickname)
    }

    @Test
    fun closingTheNicknameDialogAsksForAnInterstitial() {
        // Interstitials run only when the loaded config switches them on.
        AppDataManager.setSystemInfoData(runBlocking { SystemRepository().getSystemConfig() })
        open("3")
        host.tap("changeNickname")
        // Counting records first limits the check to ad requests sent by closing the dialog.
        val before = Host.backend.adRecords.size
        host.tap("close").settle(500)
        assertFalse(host.dialog() is ChangeAppellationDialog)
        // Of those, only records with adBehavior "1" are kept, and exactly one must remain,
        // carrying the dialog-close trigger point.
        val requests = Host.backend.adRecords.drop(before).filter { it.get("adBehavior").asString == "1" }
        assertEquals(listOf("CPDialogCloseShowInters"), requests.map { it.get("triggerPoint").asString })
    }

    @Test
    fun nicknameGeneratorIsStablePerIdAndEndsWithIt() {
        // generate gives the same name for the same id, ends with the id's last four digits (0001
        // for 100001), differs for neighbouring ids, and returns a non-empty name for null.
        assertEquals(NicknameGenerator.generate("100001"), NicknameGenerator.generate("100001"))
        assertTrue(NicknameGenerator.generate("100001").endsWith("0001"))
        assertNotEquals(NicknameGenerator.generate("100001"), NicknameGenerator.generate("100002"))
        assertTrue(NicknameGenerator.generate(null).isNotEmpty())
    }
}
