/*
 * Checks WallpaperDetailActivity and its download dialog. Each test starts the screen for a
 * wallpaper id, waits in real time for image loads and saves, and reads back the PNGs written to
 * the gallery. A normal download needs one rewarded ad and an HD download two; each ad rewards
 * about 1000 ms after it shows. AdShowManager ignores a rewarded ad requested within 3 s of the
 * last on the wall clock, so tests settle 3000 ms between ads or reset that debounce.
 */
package com.galdania.scroll.wallpaper

import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore.Images.Media
import android.widget.ImageView
import com.galdania.scroll.Host
import com.galdania.scroll.ad.WallpaperRewardHelper
import com.galdania.scroll.ui.activity.WallpaperDetailActivity
import com.galdania.scroll.ui.dialog.WallpaperDownloadDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Starts the shared backend and points the app at it before any screen loads.
        Host.backend
        // A test that fails between setting and clearing ads.noReward would leave every later ad
        // unrewarded; clearing it here stops that.
        System.clearProperty("ads.noReward")
        // The 3 s reward debounce runs on the wall clock and outlives a test: start each one clear of it.
        Host.noRewardDebounce()
    }

    /**
     * Each call makes a new Host, so one test can open several screens; images saved by an earlier
     * screen in the same test stay in the gallery.
     */
    private fun start(id: Long) =
        Host().start(Intent(app, WallpaperDetailActivity::class.java).putExtra("wallpaperId", id))

    /** Runs the host until [done] holds (background loads and saves take real time). */
    private fun Host.until(done: () -> Boolean): Host {
        // Up to 100 settles of at least 100 ms, about 10 s; once done holds the remaining rounds
        // only re-check it, and a timeout fails in the assertions after, not here.
        repeat(100) { if (!done()) settle(100) }
        return this
    }

    /** Width and height of the images saved to the gallery, read from their PNG headers. */
    private fun saved(): List<Pair<Int, Int>> = app.contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID), null, null, null)!!.use { c ->
        List(c.count) {
            c.moveToNext()
            val png = app.contentResolver.openInputStream(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, c.getLong(0)))!!.use { it.readBytes() }
            // A PNG starts with an 8-byte signature and the IHDR chunk's length and type, so width
            // sits at byte 16 and height at byte 20, big-endian as ByteBuffer reads by default: a
            // 90 by 160 image gives 90 to 160.
            ByteBuffer.wrap(png).getInt(16) to ByteBuffer.wrap(png).getInt(20)
        }
    }

    private fun Host.wallpaper() = view("iv_wallpaper") as ImageView

    /**
     * The loading dialog must close once the detail load ends, with or without an image.
     */
    private fun Host.loading() = (activity as WallpaperDetailActivity).loadingDialog.isShowing

    @Test
    fun detailShowsTheWallpaperImage() {
        val host = start(1)
        host.until { host.wallpaper().drawable != null }
        val image = host.wallpaper().drawable
        // Wallpaper 1 has a full image taller than wide, which tells it apart from the square
        // cover.
        assertTrue("the portrait full image, not the square cover", image.intrinsicHeight > image.intrinsicWidth)
        assertFalse(host.loading())
    }

    @Test
    fun detailFallsBackToTheCoverAndAnUnknownIdOnlyEndsTheLoading() {
        // Wallpaper 5's cover is square, so equal sides show the cover was used; id 999 leaves no
        // image but must still close the loading dialog.
        val host = start(5) // no imageUrl
        host.until { host.wallpaper().drawable != null }
        assertEquals(host.wallpaper().drawable.intrinsicWidth, host.wallpaper().drawable.intrinsicHeight)

        val unknown = start(999).settle(1000)
        assertNull(unknown.wallpaper().drawable)
        assertFalse(unknown.loading())
    }

    @Test
    fun normalDownloadWatchesOneAdThenSavesTheCover() {
        val host = start(1).tap("btn_save")
        val dialog = host.dialog() as WallpaperDownloadDialog
        // The ad label is the text AdManager puts into the container of a banner or feed ad it
        // shows.
        assertTrue(host.texts().containsAll(listOf("星空 1", "广告")))
        host.until { (host.view("iv_cover") as ImageView).drawable != null }

        // One watched ad closes the dialog and saves the 90 by 90 cover; the toast needs 600 ms
        // more.
        host.tap("btn_normal_download").until { !dialog.isShowing }
        assertEquals(listOf(90 to 90), saved())
        assertEquals("已保存到相册", host.advance(600).toast())
    }

    @Test
    fun hdDownloadNeedsTwoWatchedAdsThenSavesTheFullImage() {
        val host = start(1).tap("btn_save")
        val dialog = host.dialog()!!
        // advance(3000) covers the 1000 ms play; after one of two ads the dialog stays open and
        // nothing is saved.
        host.tap("btn_hd_download").advance(3000)
        assertEquals("高清下载还需观看 1 个广告", host.toast())
        assertTrue(dialog.isShowing)
        assertTrue(saved().isEmpty())

        // The real 3000 ms settle outlasts the debounce, so the second ad plays and the 90 by 160
        // full image is saved.
        host.settle(3000).tap("btn_hd_download").until { !dialog.isShowing }
        assertEquals(listOf(90 to 160), saved())

        Host.noRewardDebounce()
        // Wallpaper 5's HD download saves its square cover; the debounce is reset by hand between
        // its two ads instead of waiting.
        val cover = start(5).tap("btn_save") // an empty imageUrl
        val coverDialog = cover.dialog()!!
        cover.tap("btn_hd_download").advance(3000)
        Host.noRewardDebounce()
        cover.tap("btn_hd_download").until { !coverDialog.isShowing }
        // Images from both screens add up in the gallery, the full image first, then the cover.
        assertEquals(listOf(90 to 160, 90 to 90), saved())
    }

    @Test
    fun anAdClosedEarlyResetsTheCount() {
        val host = start(1).tap("btn_save")
        System.setProperty("ads.noReward", "true")
        // With ads.noReward set, the ad closes without reward and the app asks to watch again.
        host.tap("btn_hd_download").advance(2000)
        assertEquals("广告未完成，请重新观看", host.toast())

        System.clearProperty("ads.noReward")
        // After the early close, one full ad still leaves one to go, so the count restarted from
        // zero.
        host.settle(3000).tap("btn_hd_download").advance(3000)
        assertEquals("高清下载还需观看 1 个广告", host.toast())
        assertTrue(host.dialog() is WallpaperDownloadDialog)
        assertTrue(saved().isEmpty())
    }

    @Test
    fun aNormalAdAfterHalfAnHdDownloadCompletesAlone() {
        val host = start(1)
        val watched = mutableListOf<Boolean>()
        // The helper is built directly, with onAllWatched recording each completion it reports.
        val helper = WallpaperRewardHelper(host.activity, null).apply { onAllWatched = { watched += it } }
        // An HD ad alone is one of two, so no completion yet; the normal ad after it must complete
        // once, reported as false.
        helper.watchHdAd()
        // Each ad gets 2000 ms of clock for its 1000 ms play, then a 3000 ms real settle to clear
        // the debounce before the next.
        host.advance(2000).settle(3000)
        helper.watchNormalAd()
        host.advance(2000).settle(3000)
        assertEquals("one normal ad completes even with an HD ad already watched", listOf(false), watched)
    }
}
