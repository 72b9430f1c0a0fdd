/*
 * Decides where the app opens at launch. It reads a cached session flag from SharedPreferences,
 * recovers that flag from WebView session cookies when needed, plays the logo animation and,
 * unless the device is offline, asks the API client for the user's state. Three paths lead to
 * proceedToMain: the offline shortcut, the server answer or failure, and a 4-second timeout. The
 * transitionDone flag lets only the first of them open MainActivity. The preference keys
 * has_session and saved_cookies, and the shared CookieManager store, tie onCreate and
 * proceedToMain together. proceedToMain restores saved cookies, works out the target URL and
 * action extras from the launch intent or the server answer, starts MainActivity and finishes.
 */
package com.dravenor.solutions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dravenor.solutions.databinding.ActivitySplashBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    /**
     * Set by the first proceedToMain call or by onDestroy; after that, every later proceedToMain
     * call returns at once, so the timeout and the server callback cannot both open MainActivity.
     */
    private var transitionDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set global application context for the API client
        DravenorApiClient.setAppContext(applicationContext)

        // Log all intent extras on startup for debugging
        val launchIntent = intent
        if (launchIntent != null) {
            val intentExtras = launchIntent.extras
            if (intentExtras != null) {
                for (key in intentExtras.keySet()) {
                    Log.d("SplashActivity", "[Startup Check] Launch Extra: $key -> ${intentExtras.get(key)}")
                }
            } else {
                Log.d("SplashActivity", "[Startup Check] Launch Intent has no extras")
            }
        } else {
            Log.d("SplashActivity", "[Startup Check] Launch Intent is null")
        }

        // Get local cached session from SharedPreferences (instantly available)
        val sharedPrefs = getSharedPreferences("dravenor_prefs", Context.MODE_PRIVATE)
        // Defaults to false when the key was never written; it is only a cache, and a successful
        // server answer replaces it.
        var hasSession = sharedPrefs.getBoolean("has_session", false)

        // Also check if Cookie Manager has active session cookies to defensively recover state
        val cookieManager = CookieManager.getInstance()
        // Cookies are accepted before the store is read, so the recovery check and the later
        // Set-Cookie injection both work on an enabled store.
        cookieManager.setAcceptCookie(true)
        val targetDomain = "https://www.shop-portal.example/"
        val allCookies = cookieManager.getCookie(targetDomain)
        // Recovery runs only when the flag is false; if either session cookie name appears in the
        // store's "a=1; b=2" string, the flag and that whole string are saved so proceedToMain can
        // restore the cookies later.
        if (!hasSession && !allCookies.isNullOrEmpty()) {
            if (allCookies.contains("PHPSESSID") || allCookies.contains("remember_me")) {
                hasSession = true
                // Persist it to shared preferences
                sharedPrefs.edit()
                    .putBoolean("has_session", true)
                    .putString("saved_cookies", allCookies)
                    .apply()
            }
        }

        Log.d("SplashActivity", "[Startup Check] Local Session Cache: hasSession=$hasSession, cookiesFound=${!allCookies.isNullOrEmpty()}")

        // Log the grant status of the runtime permissions
        logPermissionStatuses()

        // Load and play splash animation
        val splashAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_animation)
        binding.splashLogo.startAnimation(splashAnimation)

        // Every path waits until at least minimumSplashTime has passed since this point; for
        // example, a server answer at 500 ms waits 1500 ms more, and one at 2300 ms waits 0.
        val startTime = System.currentTimeMillis()
        val minimumSplashTime = 2000L // 2 seconds minimum branding display
        val maxSplashTime = 4000L // 4 seconds max limit before forced fallback

        val handler = Handler(Looper.getMainLooper())

        // Max time fallback: proceed to MainActivity if server check takes longer than 4 seconds
        val maxTimeoutRunnable = Runnable {
            Log.w("SplashActivity", "[Startup Check] Server check timed out. Proceeding with fallback.")
            proceedToMain(null, hasSession)
        }
        // Posted before the network check so that it also covers the server call; the offline path
        // and both callbacks remove it once they have their own transition.
        handler.postDelayed(maxTimeoutRunnable, maxSplashTime)

        // Offline check: If disconnected, proceed using local cached state
        val networkAvailable = isNetworkAvailable(this)
        Log.d("SplashActivity", "[Startup Check] Network Connectivity: ${if (networkAvailable) "Connected" else "Disconnected"}")
        // Offline launches skip the server and use the cached flag with no target URL, still
        // honouring the minimum splash time.
        if (!networkAvailable) {
            Log.w("SplashActivity", "[Startup Check] Device is offline. Proceeding with cached local state.")
            handler.removeCallbacks(maxTimeoutRunnable)
            
            val elapsedTime = System.currentTimeMillis() - startTime
            val remainingTime = maxOf(0L, minimumSplashTime - elapsedTime)
            handler.postDelayed({
                proceedToMain(null, hasSession)
            }, remainingTime)
            return
        }

        // Perform real-time state checking in background via DravenorApiClient
        val api = DravenorApiClient.getApi()
        // enqueue runs the request asynchronously; the callbacks below post their transition to
        // the main-looper handler, so it always runs on the main thread.
        api.checkUserState().enqueue(object : Callback<UserStateResponse> {
            override fun onResponse(call: Call<UserStateResponse>, response: Response<UserStateResponse>) {
                handler.removeCallbacks(maxTimeoutRunnable)

                // Starts from the cached flag so that a non-2xx answer or an empty body leaves the
                // local session state unchanged.
                var serverSession = hasSession
                var detectedTarget: String? = null
                var detectedGpsOrder: String? = null
                var detectedGpsAgent: String? = null

                if (response.isSuccessful && response.body() != null) {
                    val state = response.body()!!
                    serverSession = state.logged_in
                    detectedTarget = state.target_url

                    // Extract and inject cookies from the response headers
                    val setCookies = response.headers().values("Set-Cookie")
                    if (setCookies.isNotEmpty()) {
                        val domainUrl = "https://www.shop-portal.example/"
                        for (cookie in setCookies) {
                            cookieManager.setCookie(domainUrl, cookie)
                        }
                        cookieManager.flush()
                        Log.d("SplashActivity", "[Startup Check] Injected server cookies programmatically: ${setCookies.size} cookie(s)")
                    }

                    Log.d("SplashActivity", "[Startup Check] Server Session: Valid (${state.logged_in})")
                    Log.d("SplashActivity", "[Startup Check] User ID: ${state.user_id}")
                    Log.d("SplashActivity", "[Startup Check] User Role: ${state.role}")
                    Log.d("SplashActivity", "[Startup Check] User Name: ${state.name}")
                    Log.d("SplashActivity", "[Startup Check] Target URL: ${state.target_url}")
                    
                    // The order id and agent name are only taken when the server reports a pending
                    // request; proceedToMain uses them only if the launch intent carries no
                    // location or call trigger.
                    if (state.has_pending_gps) {
                        detectedGpsOrder = state.pending_order_id
                        detectedGpsAgent = state.agent_name
                        Log.d("SplashActivity", "[Startup Check] Pending GPS request: Yes (Order: $detectedGpsOrder, Agent: $detectedGpsAgent)")
                    } else {
                        Log.d("SplashActivity", "[Startup Check] Pending GPS request: No")
                    }

                    // A logged-out answer clears the cached flag, the saved cookie string and
                    // every cookie in the store; removeAllCookies with a null callback runs
                    // without reporting when it finishes.
                    if (!serverSession) {
                        // Clear session cache if session is no longer logged in on server side
                        sharedPrefs.edit().putBoolean("has_session", false).remove("saved_cookies").apply()
                        try {
                            CookieManager.getInstance().removeAllCookies(null)
                            CookieManager.getInstance().flush()
                        } catch (e: Exception) {
                            Log.e("SplashActivity", "Failed to clear cookies: ${e.message}")
                        }
                    } else {
                        // Persist local success state
                        sharedPrefs.edit().putBoolean("has_session", true).apply()
                    }
                } else {
                    // Nothing is changed here; the transition below then goes ahead with the
                    // cached flag and no target.
                    Log.w("SplashActivity", "[Startup Check] Server state check returned HTTP ${response.code()}")
                }

                // Enforce minimum branding delay before opening MainActivity
                val elapsedTime = System.currentTimeMillis() - startTime
                val remainingTime = maxOf(0L, minimumSplashTime - elapsedTime)

                handler.postDelayed({
                    proceedToMain(detectedTarget, serverSession, detectedGpsOrder, detectedGpsAgent)
                }, remainingTime)
            }

            // Called on network or conversion errors; the launch continues with the cached flag
            // and no server target.
            override fun onFailure(call: Call<UserStateResponse>, t: Throwable) {
                handler.removeCallbacks(maxTimeoutRunnable)
                Log.e("SplashActivity", "[Startup Check] Server check call failed: ${t.message}", t)

                // Enforce minimum delay and transition with default cached session state
                val elapsedTime = System.currentTimeMillis() - startTime
                val remainingTime = maxOf(0L, minimumSplashTime - elapsedTime)

                handler.postDelayed({
                    proceedToMain(null, hasSession)
                }, remainingTime)
            }
        })
    }

    // A splash that is gone (back pressed, or recreated on rotation) opens nothing: its posted
    // transitions and a late server answer end in proceedToMain, which then returns early.
    override fun onDestroy() {
        transitionDone = true
        super.onDestroy()
    }

    /**
     * Runs the transition at most once. Precedence is an intent location request, then an intent
     * incoming call, then a server-reported pending GPS order, then a plain launch. Each of these
     * gets the session flag, and, when present, the target URL and notification id.
     */
    fun proceedToMain(targetUrl: String?, hasSession: Boolean, pendingGpsOrder: String? = null, pendingAgentName: String? = null) {
        if (transitionDone) return
        transitionDone = true

        // Restore and flush cached session cookies to CookieManager
        val prefs = getSharedPreferences("dravenor_prefs", Context.MODE_PRIVATE)
        // The saved string is written only by the cookie recovery in onCreate and removed when the
        // server reports the user logged out.
        val savedCookies = prefs.getString("saved_cookies", null)
        if (!savedCookies.isNullOrEmpty()) {
            val cookieManager = CookieManager.getInstance()
            val domainUrl = "https://www.shop-portal.example/"
            // The saved value is the "a=1; b=2" string read from CookieManager. Each pair is set
            // on its own, and blank fragments are skipped. A cookie that the store already holds
            // is current (renewed by the server or the WebView), so only missing ones are restored.
            val cookiesArray = savedCookies.split(";")
            // getCookie can return null when the store is empty, hence orEmpty. Example: saved
            // "PHPSESSID=a; theme=dark" while the store holds "PHPSESSID=b" sets only theme=dark,
            // so cookiesSet is 1.
            val currentNames = cookieManager.getCookie(domainUrl).orEmpty().split(";").map { it.substringBefore("=").trim() }
            var cookiesSet = 0
            for (c in cookiesArray) {
                val cleanCookie = c.trim()
                if (cleanCookie.isNotEmpty() && cleanCookie.substringBefore("=") !in currentNames) {
                    cookieManager.setCookie(domainUrl, cleanCookie)
                    cookiesSet++
                }
            }
            cookieManager.flush()
            Log.d("SplashActivity", "[Startup Check] Programmatically flushed cached cookies to CookieManager: $cookiesSet cookie(s)")
        }

        val mainIntent = Intent(this, MainActivity::class.java).apply {
            putExtra("has_session", hasSession)
        }
        
        // The elvis chain falls through only on null, so an empty "link" extra stops it, and the
        // empty-link check below then falls back to targetUrl.
        val intentLink = intent?.getStringExtra("link") 
            ?: intent?.getStringExtra("target_url") 
            ?: intent?.getStringExtra("url")
        val notificationId = intent?.getStringExtra("notification_id") 
            ?: intent?.getStringExtra("id")
            
        val actionTrigger = intent?.getStringExtra("action_trigger") 
            ?: intent?.getStringExtra("type")
        val triggerOrderId = intent?.getStringExtra("order_id")
        val triggerAgentName = intent?.getStringExtra("agent_name")
        val triggerMetadata = intent?.getStringExtra("metadata")

        // A launch link is used only with a session. For example, "/orders/5" is joined to the
        // portal origin, "orders/5" gets a slash before it, and an absolute URL on any other host
        // is replaced by the server's targetUrl. Without a session, the server target is always
        // used.
        var finalTargetUrl: String? = if (hasSession) {
            if (!intentLink.isNullOrEmpty()) {
                when {
                    intentLink.startsWith("/") -> "https://www.shop-portal.example$intentLink"
                    intentLink.startsWith("http://") || intentLink.startsWith("https://") ->
                        if (isPortalUrl(intentLink)) intentLink else targetUrl
                    else -> "https://www.shop-portal.example/$intentLink"
                }
            } else {
                targetUrl
            }
        } else {
            targetUrl
        }

        // The extra is left out when there is no target, so MainActivity gets no target_url key at
        // all in that case.
        if (!finalTargetUrl.isNullOrEmpty()) {
            mainIntent.putExtra("target_url", finalTargetUrl)
        }
        if (!notificationId.isNullOrEmpty()) {
            mainIntent.putExtra("notification_id", notificationId)
        }

        // Location request passed in the launch intent
        if (actionTrigger == "LOCATION_REQUEST" && !triggerOrderId.isNullOrEmpty()) {
            mainIntent.apply {
                putExtra("action_trigger", "LOCATION_REQUEST")
                putExtra("order_id", triggerOrderId)
                // Falls back to a fixed display name when the intent gives no agent name.
                putExtra("agent_name", triggerAgentName ?: "Delivery Rider")
            }
            startActivity(mainIntent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            return
        }

        // Incoming call passed in the launch intent
        if (actionTrigger == "INCOMING_CALL" && !triggerOrderId.isNullOrEmpty()) {
            mainIntent.apply {
                putExtra("action_trigger", "INCOMING_CALL")
                putExtra("order_id", triggerOrderId)
                putExtra("metadata", triggerMetadata ?: "")
            }
            startActivity(mainIntent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            return
        }

        // Pending GPS request reported by the server state check
        if (!pendingGpsOrder.isNullOrEmpty()) {
            mainIntent.apply {
                putExtra("action_trigger", "LOCATION_REQUEST")
                putExtra("order_id", pendingGpsOrder)
                putExtra("agent_name", pendingAgentName ?: "Delivery Rider")
            }
        }

        // finish removes the splash from the back stack, and overridePendingTransition, called
        // right after, replaces the default animation with a fade.
        startActivity(mainIntent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Compares only the host, case-insensitively; a URL that parses with no host returns false, so
     * the caller falls back to the server target.
     */
    private fun isPortalUrl(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return host.equals("www.shop-portal.example", ignoreCase = true)
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork is null when no network is active; only Wi-Fi, cellular and Ethernet count
        // as connected, and any other transport returns false.
        val network = connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * Only writes to the log; the results are not stored or returned. On API 33 and above,
     * notification and media permissions are checked; below that, the legacy storage permissions
     * are checked.
     */
    private fun logPermissionStatuses() {
        val permissionsToCheck = mutableListOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_PHONE_STATE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToCheck.add(android.Manifest.permission.POST_NOTIFICATIONS)
            permissionsToCheck.add(android.Manifest.permission.READ_MEDIA_IMAGES)
            permissionsToCheck.add(android.Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            permissionsToCheck.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionsToCheck.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        for (perm in permissionsToCheck) {
            val granted = ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
            // substringAfterLast(".") shortens a name such as "android.permission.CAMERA" to
            // "CAMERA".
            Log.d("SplashActivity", "[Startup Check] Permission ${perm.substringAfterLast(".")}: ${if (granted) "GRANTED" else "DENIED"}")
        }
    }
}
