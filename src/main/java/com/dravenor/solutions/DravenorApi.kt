/*
 * Declares the Retrofit HTTP calls for agent location updates, location request polling and
 * replies, arrival reports, notification actions and user state checks. Each method only builds a
 * Call, and nothing is sent until the caller executes or enqueues it. Calls typed Void ignore any
 * response body.
 */
package com.dravenor.solutions

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface DravenorApi {

    // ── Agent GPS update ──────────────────────────────────────────────────────
    @POST("api/update_location.php")
    fun updateLocation(@Body locationUpdate: LocationUpdate): Call<Void>

    // ── Check for a pending location request ──────────────────────────────────
    @GET("api/check_pending_location_request.php")
    fun checkPendingLocationRequest(): Call<LocationRequestCheckResponse>

    // ── Respond to a location request ─────────────────────────────────────────
    @POST("api/respond_location_request.php")
    fun respondLocationRequest(@Body payload: LocationResponsePayload): Call<Void>

    /**
     * Reports arrival for an order. ArrivedPayload carries the order id as an Int.
     */
    @POST("api/agent_arrived.php")
    fun agentArrived(@Body payload: ArrivedPayload): Call<Void>

    // ── Notifications ─────────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("includes/notifications_ajax.php")
    fun markNotificationRead(
        @Query("action") action: String = "mark_read",
        @Field("notification_id") notificationId: String
    ): Call<Void>

    /**
     * Uses the same endpoint as markNotificationRead. The action query parameter picks the
     * operation, and token, user_id and role go in the form body.
     */
    @FormUrlEncoded
    @POST("includes/notifications_ajax.php")
    fun registerFcmToken(
        @Query("action") action: String = "register_fcm_token",
        @Field("token") token: String,
        @Field("user_id") userId: String,
        @Field("role") role: String
    ): Call<Void>

    // ── User state check ──────────────────────────────────────────────────────
    @GET("api/check_user_state.php")
    fun checkUserState(): Call<UserStateResponse>
}
