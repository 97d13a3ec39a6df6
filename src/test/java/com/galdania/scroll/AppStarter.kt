package com.galdania.scroll

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.galdania.scroll.config.AppDataManager
import com.galdania.scroll.data.repository.SystemRepository
import com.galdania.scroll.data.repository.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.security.Permission

/**
 * The start command (see README): boots App and one activity with the backend stand-in running,
 * takes the steps given, prints what the screen shows and saves it as target/screen.png.
 * -Dactivity=class (default the launcher), -Dextras="k=v;k2=v2;k3='1'" (quoted: a string),
 * -Dsteps="tap:idOrText;type:id=text;enter:id;scroll:id;back;wait:ms;background:ms", -Dlogin=1.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStarter {
    @Test
    fun start() {
        Host.backend
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("activity").orEmpty().ifBlank {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        }
        val intent = Intent().setClassName(app, if (name.startsWith(".")) app.packageName + name else name)
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            // A value in single quotes stays a string ('1'); other numbers become Long extras.
            if (v.length > 1 && v.startsWith("'") && v.endsWith("'")) intent.putExtra(k, v.substring(1, v.length - 1))
            else v.toLongOrNull()?.let { n -> intent.putExtra(k, n) } ?: intent.putExtra(k, v)
        }
        // LOGIN=1: load the config, log in and load the user first, as the launcher does.
        if (System.getProperty("login") == "1") runBlocking {
            AppDataManager.setSystemInfoData(SystemRepository().getSystemConfig())
            UserRepository().login()
            (app as App).setUserInfo(UserRepository().findUserInfo())
        }
        // The app ends its process on some jobs (exitProcess): that is caught and printed.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException(EXIT)
        })
        val host = try {
            Host().start(intent).settle(1000)
        } catch (e: Throwable) {
            exited(e)
            return
        }
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val arg = step.substringAfter(':', "")
            try {
                when (step.substringBefore(':')) {
                    "tap" -> host.tap(arg)
                    "type" -> host.type(arg.substringBefore('='), arg.substringAfter('='))
                    "back" -> host.back()
                    "wait" -> inRealTime(arg.toLong()) { host.advance(it) }
                    "scroll" -> host.scroll(arg)
                    "background" -> inRealTime(arg.toLong()) { host.background(it) }
                    "enter" -> host.enter(arg)
                    else -> error("unknown step $step")
                }
            } catch (e: Throwable) {
                exited(e, step)
                return
            }
            println("after $step: ${host.activity.javaClass.simpleName}")
        }
        System.setSecurityManager(null)
        val activity = host.activity
        println("== activity: ${activity.javaClass.name}" + if (activity.isFinishing) " (finished)" else "")
        host.texts().forEach { println(it) }
        host.dialog()?.let { println("== dialog on top: ${it.javaClass.name}") }
        host.toast()?.let { println("== last toast: $it") }
        val root = (host.dialog()?.window ?: activity.window).decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved target/screen.png")
    }

    /**
     * Runs [step], which moves the looper's clock by [ms], then sleeps for what of [ms] it did not
     * already take, so as much real time passes (the app's debounces read the wall clock).
     */
    private fun inRealTime(ms: Long, step: (Long) -> Unit) {
        val end = System.currentTimeMillis() + ms
        step(ms)
        Thread.sleep((end - System.currentTimeMillis()).coerceAtLeast(0))
    }

    private fun exited(e: Throwable, step: String = "start") {
        System.setSecurityManager(null)
        if (generateSequence(e) { it.cause }.none { it.message == EXIT }) throw e
        println("== the app ended its process at $step")
    }

    private companion object {
        const val EXIT = "app exit"
    }
}
