/*
 * Runs SplashActivity from a launcher intent against MockWebServer, varying the cached
 * preferences, WebView cookies, connectivity and the check_user_state answer. Each test waits on
 * real threads for the server's answer, then advances the paused main looper and checks the single
 * MainActivity intent. The checks cover its session flag, target URL and passed-on extras, plus
 * what was left in preferences and the cookie jar. Together the tests fix the two-second minimum
 * display, the offline and error fallbacks to cached state, the timeout, and how notification
 * links are resolved.
 */
package com.dravenor.solutions

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : PortalServerTest() {

    private val prefs get() = app.getSharedPreferences("dravenor_prefs", Context.MODE_PRIVATE)
    private val cookies get() = CookieManager.getInstance()
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun launch(vararg extras: Pair<String, String>): SplashActivity {
        ShadowChoreographer.setPaused(true)
        // Built like a launcher tap; notification extras are added on top of it.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, SplashActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /**
     * With no active default network, the splash goes on without calling the server.
     */
    private fun offline() =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)

    /**
     * extra is raw JSON spliced in before the closing brace, so it must begin with a comma, as in
     * ,"target_url":"...".
     */
    private fun userState(loggedIn: Boolean, extra: String = "") =
        json("""{"logged_in":$loggedIn,"user_id":3,"role":"customer","name":"Ann","has_pending_gps":false$extra}""")

    /** Waits for the splash to take the server's answer, which it logs before it schedules MainActivity. */
    private fun awaitAnswer() {
        // Matches either the session log line or the HTTP error line. The short sleep lets the
        // callback finish after it logs.
        waitFor { ShadowLog.getLogsForTag("SplashActivity").any { "Server Session" in it.msg || "returned HTTP" in it.msg } }
        Thread.sleep(100)
    }

    /** Runs the splash to its end and returns the one MainActivity intent it started. */
    private fun finish(splash: SplashActivity, after: Long = 2000): Intent {
        // Advances virtual time only. after must cover the splash delay: 2000 ms normally and 4000
        // ms in the timeout case.
        looper.idleFor(Duration.ofMillis(after))
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // A second intent here would mean that the splash started MainActivity twice.
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(splash.isFinishing)
        return started
    }

    @Test
    fun loggedInAnswerOpensMainAfterTwoSecondsWithTargetAndCookies() {
        cookies.setCookie("https://www.shop-portal.example/", "PHPSESSID=s1")
        responses["/api/check_user_state.php"] = userState(true, ""","target_url":"https://www.shop-portal.example/home"""")
            .addHeader("Set-Cookie", "remember_me=r9; Path=/")
        val splash = launch()
        awaitAnswer()
        // Runs the work that is due without moving the clock, so no MainActivity has started yet.
        looper.idle() // the splash stays up for 2 s from its start
        assertNull(shadowOf(splash).nextStartedActivity)

        val main = finish(splash)
        assertTrue(main.getBooleanExtra("has_session", false))
        assertEquals("https://www.shop-portal.example/home", main.getStringExtra("target_url"))
        assertTrue(prefs.getBoolean("has_session", false))
        // The Set-Cookie from the answer ends up in the WebView cookie jar.
        assertTrue(cookies.getCookie("https://www.shop-portal.example/").contains("remember_me=r9"))
        assertEquals("PHPSESSID=s1", request("/api/check_user_state.php").getHeader("Cookie"))
    }

    @Test
    fun notificationLinkReachesMainActivityAndItsWebView() {
        responses["/api/check_user_state.php"] = userState(true)
        // A relative link is resolved against the portal root. A location request without
        // agent_name reaches MainActivity with the agent name Delivery Rider.
        val splash = launch("link" to "/orders/7", "notification_id" to "12",
            "action_trigger" to "LOCATION_REQUEST", "order_id" to "7")
        awaitAnswer()
        val main = finish(splash)
        assertEquals("https://www.shop-portal.example/orders/7", main.getStringExtra("target_url"))
        assertEquals("12", main.getStringExtra("notification_id"))
        assertEquals("LOCATION_REQUEST", main.getStringExtra("action_trigger"))
        assertEquals("7", main.getStringExtra("order_id"))
        assertEquals("Delivery Rider", main.getStringExtra("agent_name"))

        val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://www.shop-portal.example/orders/7", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun savedCookiesDoNotOverwriteRenewedOnes() {
        prefs.edit().putBoolean("has_session", true).putString("saved_cookies", "PHPSESSID=old; remember_me=r1").commit()
        responses["/api/check_user_state.php"] = userState(true).addHeader("Set-Cookie", "PHPSESSID=new; Path=/")
        val splash = launch()
        awaitAnswer()
        finish(splash)
        // The saved cookies are restored, but the renewed PHPSESSID from the server wins and
        // remember_me=r1 is kept.
        assertEquals("PHPSESSID=new; remember_me=r1", cookies.getCookie("https://www.shop-portal.example/"))
    }

    @Test
    fun offlineGoesOnWithCachedStateWithoutCallingTheServer() {
        prefs.edit().putBoolean("has_session", true).commit()
        offline()
        val main = finish(launch())
        assertTrue(main.getBooleanExtra("has_session", false))
        // Offline, the cached has_session flag decides and no request is made.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun loggedOutAnswerClearsPrefsAndCookies() {
        prefs.edit().putBoolean("has_session", true).putString("saved_cookies", "PHPSESSID=old").commit()
        cookies.setCookie("https://www.shop-portal.example/", "PHPSESSID=old")
        responses["/api/check_user_state.php"] = userState(false)
        val splash = launch()
        awaitAnswer()
        assertFalse(finish(splash).getBooleanExtra("has_session", true))
        assertFalse(prefs.getBoolean("has_session", true))
        assertNull(prefs.getString("saved_cookies", null))
        // A logged-out answer clears the flag, the saved cookies and the whole cookie jar.
        assertFalse(cookies.hasCookies())
    }

    @Test
    fun serverErrorKeepsCachedState() {
        prefs.edit().putBoolean("has_session", true).commit()
        responses["/api/check_user_state.php"] = json("{}").setResponseCode(500)
        val splash = launch()
        awaitAnswer()
        // A 500 answer leaves the cached flag as it was.
        assertTrue(finish(splash).getBooleanExtra("has_session", false))
        assertTrue(prefs.getBoolean("has_session", false))
    }

    @Test
    fun timeoutGoesOnWithCachedStateAndIgnoresALaterAnswer() {
        responses["/api/check_user_state.php"] =
            userState(true, ""","target_url":"https://www.shop-portal.example/late"""")
                .setHeadersDelay(500, TimeUnit.MILLISECONDS)
        // The headers are held back 500 ms of real time while 4000 ms of looper time pass at once,
        // so the splash gives up before the answer arrives.
        val splash = launch()
        val main = finish(splash, after = 4000)
        assertFalse(main.getBooleanExtra("has_session", true))
        assertNull(main.getStringExtra("target_url"))

        // The late answer is still stored in preferences, but no second MainActivity follows.
        waitFor { prefs.getBoolean("has_session", false) }
        looper.idleFor(Duration.ofMillis(2000))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun sessionCookieRestoresSessionFlag() {
        cookies.setCookie("https://www.shop-portal.example/", "PHPSESSID=abc")
        offline()
        // A session cookie with no cached flag, while offline, sets the flag and copies the cookie
        // string to saved_cookies.
        assertTrue(finish(launch()).getBooleanExtra("has_session", false))
        assertTrue(prefs.getBoolean("has_session", false))
        assertEquals("PHPSESSID=abc", prefs.getString("saved_cookies", null))
    }

    @Test
    fun pendingGpsFromServerBecomesLocationRequest() {
        responses["/api/check_user_state.php"] =
            userState(true, ""","has_pending_gps":true,"pending_order_id":"41","agent_name":"Sam"""")
        val splash = launch()
        awaitAnswer()
        val main = finish(splash)
        assertEquals("LOCATION_REQUEST", main.getStringExtra("action_trigger"))
        // pending_order_id becomes order_id, and agent_name is passed on as given.
        assertEquals("41", main.getStringExtra("order_id"))
        assertEquals("Sam", main.getStringExtra("agent_name"))
    }

    @Test
    fun incomingCallExtrasReachMain() {
        offline()
        val main = finish(launch("type" to "INCOMING_CALL", "order_id" to "9"))
        // The type extra arrives as action_trigger, and a missing metadata extra becomes an empty
        // string.
        assertEquals("INCOMING_CALL", main.getStringExtra("action_trigger"))
        assertEquals("9", main.getStringExtra("order_id"))
        assertEquals("", main.getStringExtra("metadata"))
    }

    @Test
    fun linkResolution() {
        offline()
        fun target(link: String): String? = finish(launch("link" to link)).getStringExtra("target_url")

        // When logged out, even a portal link is dropped.
        assertNull(target("https://www.shop-portal.example/a")) // logged out: no link is followed
        prefs.edit().putBoolean("has_session", true).commit()
        // The host is compared without regard to case, and the link is passed on unchanged.
        assertEquals("https://WWW.shop-portal.example/a", target("https://WWW.shop-portal.example/a"))
        assertNull(target("https://evil.example/a"))
        // A link without a leading slash is also joined to the portal root.
        assertEquals("https://www.shop-portal.example/orders/7", target("orders/7"))
    }
}
