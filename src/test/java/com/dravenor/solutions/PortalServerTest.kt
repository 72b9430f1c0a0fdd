/*
 * Gives each test a fresh MockWebServer that answers from the responses map by path, and sets the
 * server settings before every test and clears them after it. It also provides helpers to open
 * MainActivity, read requests in order and wait on the main looper.
 */
package com.dravenor.solutions

import android.content.Intent
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests: one MockWebServer plays both the portal and the update server (through the
 * dravenor.portal.url and dravenor.update.url settings), answering by path, 404 otherwise.
 */
abstract class PortalServerTest {

    val app get() = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    /**
     * Concurrent because the dispatcher reads it on the server's threads while the tests write to
     * it.
     */
    val responses = ConcurrentHashMap<String, MockResponse>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            // Matches on the encoded path only, so a query such as action=mark_read does not
            // change the lookup.
            override fun dispatch(request: RecordedRequest) =
                responses[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        System.setProperty("dravenor.portal.url", server.url("/").toString())
        // Given without a trailing slash, the same form that AppLauncher passes.
        System.setProperty("dravenor.update.url", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stopServer() {
        System.clearProperty("dravenor.portal.url")
        System.clearProperty("dravenor.update.url")
        server.shutdown()
    }

    /** MainActivity built from the intent that SplashActivity starts for a logged-in user. */
    fun openMain(vararg extras: Pair<String, String>): MainActivity {
        // has_session true is the flag that a logged-in splash sets.
        val intent = Intent(app, MainActivity::class.java).putExtra("has_session", true)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /** The next request the server got for this path; requests to other paths are passed over. */
    fun request(path: String): RecordedRequest {
        while (true) {
            // Waits up to five seconds for each request. fail throws, and the cast lets it stand
            // as the elvis branch.
            val request = server.takeRequest(5, TimeUnit.SECONDS) ?: fail("no request to $path") as Nothing
            if (request.requestUrl!!.encodedPath == path) return request
        }
    }

    /** Runs the main looper until the condition holds; OkHttp's callbacks come on its own threads. */
    fun waitFor(condition: () -> Boolean) {
        // Up to 500 rounds of about 10 ms each, so roughly five seconds pass before the test
        // fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }
}
