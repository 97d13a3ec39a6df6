package com.galdania.scroll

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.galdania.scroll.ad.AdShowManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer
import java.security.Permission
import java.time.Duration

/**
 * Plays the phone for the app under Robolectric: keeps the backend stand-in running, sets up the
 * manifest's provider, starts activities, follows the ones the app starts, taps, types and waits.
 */
class Host {
    val controllers = mutableListOf<ActivityController<out Activity>>()
    /** The front activity: the last one not finishing, else the last one started. */
    val activity: Activity get() = (controllers.lastOrNull { !it.get().isFinishing } ?: controllers.last()).get()

    init {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        online(true)
    }

    /** Whether the phone's active network reaches the internet (NetworkUtil asks). */
    fun online(on: Boolean): Host {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        return this
    }

    fun start(intent: Intent): Host {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controllers.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        controllers += Robolectric.buildActivity(cls, intent).setup()
        settle()
        return this
    }

    fun start(cls: Class<out Activity>): Host = start(Intent(RuntimeEnvironment.getApplication(), cls))

    /** Runs the main looper, lets the backend answer, and follows any activity the app started. */
    fun settle(ms: Long = 300): Host {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next != null && next.component != null) start(next)
            controllers.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach {
                it.pause().stop().destroy()
                controllers.lastOrNull { c -> !c.get().isFinishing }?.resume()
            }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return this
    }

    /** Settles until cond holds (backend answers can be slow on a loaded machine), at most maxMs. */
    fun waitFor(maxMs: Long = 15000, cond: () -> Boolean): Host {
        val end = System.currentTimeMillis() + maxMs
        while (!cond() && System.currentTimeMillis() < end) settle(50)
        return this
    }

    /** Moves the clock on, running what was posted for that time, in 100 ms steps. */
    fun advance(ms: Long): Host {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100, left)))
            left -= 100
            settle(10)
        }
        return this
    }

    private fun roots(): List<View> {
        return listOfNotNull(dialog()?.window?.decorView, activity.window.decorView)
    }

    fun view(idName: String): View {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        return roots().firstNotNullOfOrNull { it.findViewById<View>(id) } ?: error("no view $idName")
    }

    fun viewWithText(text: String): View =
        roots().firstNotNullOfOrNull { root -> all(root).firstOrNull { it.isShown && it is TextView && it.text.toString() == text } }
            ?: error("no view with text $text")

    fun tap(target: String): Host {
        val v = runCatching { view(target) }.getOrElse { viewWithText(target) }
        // As a finger's tap does, it lands on the nearest clickable ancestor (a list row, a tab).
        (generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v).performClick()
        return settle()
    }

    /**
     * Swipes the list up as a finger would until it is at its end, and once more there (a pull-up
     * footer loads more), so the app's load-more listeners see the scroll.
     */
    fun scroll(idName: String): Host {
        val list = view(idName)
        var swipes = 0
        do {
            val more = list.canScrollVertically(1)
            val at = IntArray(2).also { list.getLocationInWindow(it) }
            val x = at[0] + list.width / 2f
            val from = at[1] + list.height * 0.8f
            val to = at[1] + list.height * 0.2f
            val down = SystemClock.uptimeMillis()
            fun touch(action: Int, step: Int) = MotionEvent.obtain(down, down + step * 20L, action, x, from + (to - from) * step / 10, 0)
                .also { list.rootView.dispatchTouchEvent(it) }.recycle()
            touch(MotionEvent.ACTION_DOWN, 0)
            (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
            touch(MotionEvent.ACTION_UP, 10)
            advance(500)
        } while (more && ++swipes < 50)
        return this
    }

    /** Presses the keyboard's action key in the text field: its own IME action. */
    fun enter(idName: String): Host {
        (view(idName) as EditText).run { onEditorAction(imeOptions and EditorInfo.IME_MASK_ACTION) }
        return settle()
    }

    /**
     * Sends the app to the background for [ms] and back, as a phone does: the front activity is
     * paused and stopped and the process cached, then the process is in front again and the
     * activity restarted and resumed.
     */
    fun background(ms: Long): Host {
        val app = RuntimeEnvironment.getApplication()
        val processes = shadowOf(app.getSystemService(ActivityManager::class.java))
        val process = ActivityManager.RunningAppProcessInfo().apply { processName = app.packageName }
        val front = controllers.last { !it.get().isFinishing }
        processes.setProcesses(listOf(process.apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        front.pause().stop()
        advance(ms)
        processes.setProcesses(listOf(process.apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }))
        front.restart().resume()
        return settle()
    }

    fun type(idName: String, text: String): Host {
        (view(idName) as EditText).setText(text)
        return settle()
    }

    fun back(): Host {
        val dialog = dialog()
        // A dialog gets the back key as a phone sends it, so its own key listener sees it first.
        if (dialog != null) {
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { dialog.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        } else activity.onBackPressed()
        return settle()
    }

    /** The last shown dialog still on screen. */
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The shown texts of the activity and, after them, of any dialog on top. */
    fun texts(): List<String> = roots().reversed().flatMap { root ->
        all(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }
    }

    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    companion object {
        /** Lets the next rewarded ad past AdShowManager's 3 s debounce (wall clock, process-wide) at once. */
        fun noRewardDebounce() = AdShowManager::class.java.getDeclaredField("lastRewardAdRequestTime")
            .apply { isAccessible = true }.setLong(AdShowManager, 0L)

        /** Runs block with the process exit (exitProcess) stopped; true when the app tried to end its process. */
        fun exits(block: () -> Unit): Boolean {
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: Permission) {}
                override fun checkExit(status: Int) = throw SecurityException("exit $status")
            })
            return try {
                block(); false
            } catch (e: Throwable) {
                generateSequence(e) { it.cause }.any { it is SecurityException } || throw e
            } finally {
                System.setSecurityManager(null)
            }
        }

        /** One backend stand-in for the whole run, on a free port the app is pointed at. */
        val backend: BackendServer by lazy {
            BackendServer.start(0).also { System.setProperty("scroll.backend", it.url) }
        }
    }
}
