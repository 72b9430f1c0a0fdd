package com.dravenor.solutions

import android.Manifest
import android.content.Intent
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PortalServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun loggedIn() {
        CookieManager.getInstance().setCookie("https://www.shop-portal.example/", "PHPSESSID=s1")
    }

    /** MainActivity built from the intent that SplashActivity starts. */
    private fun open(vararg extras: Pair<String, String>): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("has_session", true)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun notificationIsMarkedRead() {
        open("notification_id" to "12")
        val request = request("/includes/notifications_ajax.php")
        assertEquals("POST", request.method)
        assertEquals("mark_read", request.requestUrl!!.queryParameter("action"))
        assertEquals("notification_id=12", request.body.readUtf8())
        assertEquals("PHPSESSID=s1", request.getHeader("Cookie"))
    }

    /** Opens the location request for order 7 from Sam, clicks a button, returns the portal's body. */
    private fun answerLocationRequest(button: Int): String {
        open("action_trigger" to "LOCATION_REQUEST", "order_id" to "7", "agent_name" to "Sam")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sam asks for your location for order #7",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return request("/api/respond_location_request.php").body.readUtf8()
    }

    @Test
    fun locationRequestIsAnswered() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 6.5; longitude = 3.25 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        assertEquals("""{"order_id":7,"status":"accepted","lat":6.5,"lng":3.25}""", answerLocationRequest(AlertDialog.BUTTON_POSITIVE))

        assertEquals("""{"order_id":7,"status":"declined"}""", answerLocationRequest(AlertDialog.BUTTON_NEGATIVE))

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("""{"order_id":7,"status":"unavailable"}""", answerLocationRequest(AlertDialog.BUTTON_POSITIVE))
    }
}
