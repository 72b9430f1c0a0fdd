/*
 * Checks against MockWebServer that each API call goes out with the right method, path, body
 * encoding and PHPSESSID cookie. It also checks that JSON answers parse into the response classes.
 */
package com.dravenor.solutions

import android.webkit.CookieManager
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DravenorApiTest : PortalServerTest() {

    /**
     * A getter, so every use builds a client against the server address of the running test.
     */
    private val api get() = DravenorApiClient.getApi()

    @Before
    fun loggedIn() {
        // Set on the fixed portal URL, which is where the interceptor looks for cookies.
        CookieManager.getInstance().setCookie("https://www.shop-portal.example/", "PHPSESSID=s1")
    }

    /** The request the portal got on this path, which carries the session cookie. */
    private fun sent(method: String, path: String): RecordedRequest = request(path).also {
        assertEquals(method, it.method)
        assertEquals("PHPSESSID=s1", it.getHeader("Cookie"))
    }

    @Test
    fun agentLocationIsPosted() {
        // LocationUpdate carries the order id as a string, while ArrivedPayload below sends it as
        // a number.
        api.updateLocation(LocationUpdate(6.5, 3.25, "7", 1_700_000_000_000)).execute()
        assertEquals("""{"lat":6.5,"lng":3.25,"order_id":"7","timestamp":1700000000000}""",
            sent("POST", "/api/update_location.php").body.readUtf8())

        api.agentArrived(ArrivedPayload(7)).execute()
        assertEquals("""{"order_id":7}""", sent("POST", "/api/agent_arrived.php").body.readUtf8())
    }

    @Test
    fun locationRequestsAreCheckedAndAnswered() {
        responses["/api/check_pending_location_request.php"] = json("""{"has_pending":true,"order_id":"7","agent_name":"Sam"}""")
        assertEquals(LocationRequestCheckResponse(true, "7", "Sam"), api.checkPendingLocationRequest().execute().body())
        responses["/api/check_pending_location_request.php"] = json("""{"has_pending":false,"order_id":null,"agent_name":null}""")
        assertEquals(LocationRequestCheckResponse(false, null, null), api.checkPendingLocationRequest().execute().body())
        // Takes the first of the two GETs; the next sent call passes over the second one.
        sent("GET", "/api/check_pending_location_request.php")

        api.respondLocationRequest(LocationResponsePayload(7, "accepted", 6.5, 3.25)).execute()
        assertEquals("""{"order_id":7,"status":"accepted","lat":6.5,"lng":3.25}""",
            sent("POST", "/api/respond_location_request.php").body.readUtf8())
    }

    @Test
    fun notificationCallsPostFormsWithTheirAction() {
        api.markNotificationRead(notificationId = "12").execute()
        api.registerFcmToken(token = "t1", userId = "3", role = "customer").execute()
        // Both calls run synchronously before this loop, so the two requests on the shared path
        // are read back in the order they were made.
        for ((action, form) in listOf("mark_read" to "notification_id=12",
                "register_fcm_token" to "token=t1&user_id=3&role=customer")) {
            val request = sent("POST", "/includes/notifications_ajax.php")
            assertEquals(action, request.requestUrl!!.queryParameter("action"))
            // Only the media type is compared, so a charset parameter makes no difference.
            assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type")!!.substringBefore(";"))
            assertEquals(form, request.body.readUtf8())
        }
    }
}
