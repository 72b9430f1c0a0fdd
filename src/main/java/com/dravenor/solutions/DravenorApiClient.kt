/*
 * Builds Retrofit clients for the portal API on one shared OkHttp client, whose interceptor adds
 * the session cookie to every request. The cookie comes from the WebView cookie jar for the fixed
 * base URL. Once setAppContext has been called, the cookie string saved in preferences serves as a
 * fallback.
 */
package com.dravenor.solutions

import android.content.Context
import android.webkit.CookieManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Reaches the portal's API. Every request carries the portal's session cookies, so the portal
 * knows whose session it serves. The JVM system property dravenor.portal.url replaces the base URL.
 */
object DravenorApiClient {

    private const val BASE_URL = "https://www.shop-portal.example/"

    private var appContext: Context? = null

    private val httpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // Cookies are always read for the fixed base URL, even when the property points
                // elsewhere. Only a null result falls back to the saved copy, and an empty value
                // sends no Cookie header.
                val cookies = CookieManager.getInstance().getCookie(BASE_URL)
                    ?: appContext?.getSharedPreferences("dravenor_prefs", Context.MODE_PRIVATE)
                        ?.getString("saved_cookies", null)
                chain.proceed(
                    if (cookies.isNullOrEmpty()) request
                    else request.newBuilder().header("Cookie", cookies).build()
                )
            }
            .build()
    }

    fun setAppContext(context: Context) {
        appContext = context
    }

    /** Built on each call, so that it always uses the current base URL. */
    fun getApi(): DravenorApi = Retrofit.Builder()
        .baseUrl(System.getProperty("dravenor.portal.url") ?: BASE_URL)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(DravenorApi::class.java)
}
