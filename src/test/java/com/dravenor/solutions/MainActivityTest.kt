/*
 * Opens MainActivity with notification and location-request extras against MockWebServer. It
 * checks the requests the activity sends, including the body posted for each dialog answer.
 */
package com.dravenor.solutions

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PortalServerTest() {

    @Before
    fun loggedIn() {
        CookieManager.getInstance().setCookie("https://www.shop-portal.example/", "PHPSESSID=s1")
    }

    @Test
    fun notificationIsMarkedRead() {
        // The update check's version request also reaches the server; request passes over it by
        // path.
        openMain("notification_id" to "12")
        val request = request("/includes/notifications_ajax.php")
        assertEquals("POST", request.method)
        assertEquals("mark_read", request.requestUrl!!.queryParameter("action"))
        assertEquals("notification_id=12", request.body.readUtf8())
        assertEquals("PHPSESSID=s1", request.getHeader("Cookie"))
    }

    /** Opens the location request for order 7 from Sam, clicks a button, returns the portal's body. */
    private fun answerLocationRequest(button: Int): String {
        // The dialog message is built from agent_name and order_id exactly as they arrive.
        openMain("action_trigger" to "LOCATION_REQUEST", "order_id" to "7", "agent_name" to "Sam")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sam asks for your location for order #7",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(button).performClick()
        // Runs pending main-looper work, so the button's listener has queued its request before
        // the server is read.
        shadowOf(Looper.getMainLooper()).idle()
        return request("/api/respond_location_request.php").body.readUtf8()
    }

    @Test
    fun locationRequestIsAnswered() {
        // Only fine location is granted, so denying it below leaves no location permission at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 6.5; longitude = 3.25 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        assertEquals("""{"order_id":7,"status":"accepted","lat":6.5,"lng":3.25}""", answerLocationRequest(AlertDialog.BUTTON_POSITIVE))

        // Each answer opens a fresh MainActivity, and getLatestDialog returns the newest dialog.
        assertEquals("""{"order_id":7,"status":"declined"}""", answerLocationRequest(AlertDialog.BUTTON_NEGATIVE))

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Share without permission finds no fix, so the status is unavailable and no coordinates
        // are sent.
        assertEquals("""{"order_id":7,"status":"unavailable"}""", answerLocationRequest(AlertDialog.BUTTON_POSITIVE))
    }
}
