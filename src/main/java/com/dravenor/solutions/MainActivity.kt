/*
 * Shows the portal in a JavaScript-enabled WebView and acts on the extras of the launch intent. A
 * notification id is reported as read. A location-request trigger with an order id opens a Share
 * or Decline dialog, and the answer is posted with the last known fix. Both API calls are enqueued
 * and their results are only logged. Each onCreate also starts an update check, and a storage
 * permission grant is passed back to that same UpdateEngine so that it can begin the download.
 */
package com.dravenor.solutions

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The portal in a WebView, opened by SplashActivity with the settled session and launch extras.
 * It marks the tapped notification read, answers a location request and offers updates.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate and reused by onRequestPermissionsResult to resume the download that it
     * asked permission for.
     */
    private lateinit var updateEngine: UpdateEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra("target_url") ?: "https://www.shop-portal.example/")
        }

        intent.getStringExtra("notification_id")?.let {
            DravenorApiClient.getApi().markNotificationRead(notificationId = it).enqueue(logResult("Mark notification $it read"))
        }
        val orderId = intent.getStringExtra("order_id")
        // The dialog needs both the trigger and an order id. The agent_name extra may be missing
        // and is shown as it comes.
        if (intent.getStringExtra("action_trigger") == "LOCATION_REQUEST" && orderId != null) {
            showLocationRequest(orderId, intent.getStringExtra("agent_name"))
        }

        updateEngine = UpdateEngine(this)
        updateEngine.checkAndDownloadUpdate()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this engine's request code with a granted first result starts the download; a
        // denial does nothing further here.
        if (requestCode == UpdateEngine.STORAGE_PERMISSION_REQUEST_CODE &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            updateEngine.startDownloadingUpdate()
        }
    }

    private fun showLocationRequest(orderId: String, agentName: String?) {
        AlertDialog.Builder(this)
            .setMessage("$agentName asks for your location for order #$orderId")
            .setPositiveButton("Share") { _, _ ->
                val location = lastKnownLocation()
                // Share posts accepted with coordinates when a fix exists and unavailable when it
                // does not. Decline posts declined with no coordinates. The tests expect null
                // coordinates to be left out of the JSON.
                respondLocationRequest(orderId, if (location != null) "accepted" else "unavailable", location)
            }
            .setNegativeButton("Decline") { _, _ -> respondLocationRequest(orderId, "declined", null) }
            .show()
    }

    /** GPS fix, else network fix; null without a location permission. */
    private fun lastKnownLocation(): Location? {
        // Either fine or coarse permission is enough.
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The order id is sent as a number, so the extra "7" is posted as order_id 7.
     */
    private fun respondLocationRequest(orderId: String, status: String, location: Location?) {
        DravenorApiClient.getApi()
            .respondLocationRequest(LocationResponsePayload(orderId.toInt(), status, location?.latitude, location?.longitude))
            .enqueue(logResult("Location request for order $orderId $status"))
    }

    /**
     * Every HTTP answer, error codes included, reaches onResponse and logs its status; only a
     * transport failure reaches onFailure.
     */
    private fun logResult(what: String) = object : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            Log.d("MainActivity", "$what: HTTP ${response.code()}")
        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
            Log.e("MainActivity", "$what failed: ${t.message}")
        }
    }
}
