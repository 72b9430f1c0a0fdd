/*
 * Starts a Python stub of the portal on a free local port and points the API and update settings
 * at it. It then runs SplashActivity, and the MainActivity that it starts, under Robolectric,
 * using the session and extras given as system properties. Afterwards it prints the app's log
 * lines, the WebView's last URL and the text of any open dialog, and it stops the stub in every
 * case.
 */
package com.dravenor.solutions

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as Android's launcher would, against stubs/portal.py; not part of the test run.
 * -Dsession=PHPSESSID of a portal session; -Dextras="link=/orders/7 notification_id=12 ..." as a
 * notification tap carries them.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Runs the main looper at about real speed until the condition holds or the time is up. */
    private fun run(millis: Long, until: () -> Boolean = { false }) {
        // Each pass moves the looper clock forward 50 ms and also sleeps 50 ms, so real network
        // threads keep pace; 6000 ms gives 120 passes.
        repeat((millis / 50).toInt()) {
            if (until()) return
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    @Test
    fun launch() {
        // Binds port 0 to get a free port, then releases it for the stub.
        val port = ServerSocket(0).use { it.localPort }
        val stub = ProcessBuilder("python3", "stubs/portal.py", "$port").redirectErrorStream(true).start()
        thread { stub.inputStream.bufferedReader().forEachLine { println("[stub] $it") } }
        try {
            // Tries to connect up to 50 times, 100 ms apart; a pass that connects skips its sleep.
            repeat(50) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@repeat; Thread.sleep(100) }
            System.setProperty("dravenor.portal.url", "http://127.0.0.1:$port/")
            System.setProperty("dravenor.update.url", "http://127.0.0.1:$port")
            System.getProperty("session")?.let {
                // Set on the fixed portal URL because the API client reads cookies from that URL,
                // not from the stub's address.
                CookieManager.getInstance().setCookie("https://www.shop-portal.example/", "PHPSESSID=$it")
            }

            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
            // Splits on spaces and then at the first equals sign, so "link=/a?b=c" gives link the
            // value "/a?b=c". Tokens without an equals sign are dropped.
            System.getProperty("extras").orEmpty().split(" ").filter { "=" in it }
                .forEach { intent.putExtra(it.substringBefore("="), it.substringAfter("=")) }
            val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
            var mainIntent: Intent? = null
            run(6000) { shadowOf(splash).nextStartedActivity?.also { mainIntent = it } != null }

            // Robolectric only records the intent that the splash started, so MainActivity is
            // built from that intent here.
            val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
            run(3000)

            ShadowLog.getLogs().filter { it.tag in setOf("SplashActivity", "MainActivity", "UpdateEngine") }
                .forEach { println("${it.tag}: ${it.msg}") }
            println("Screen: WebView at ${shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
                println("Screen: dialog: " + texts(dialog.window!!.decorView).joinToString(" | "))
            }
        } finally {
            stub.destroy()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
