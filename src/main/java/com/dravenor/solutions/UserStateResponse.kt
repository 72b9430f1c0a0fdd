/*
 * Holds one user-state reply, including login, role, target URL and pending GPS order data.
 */
package com.dravenor.solutions

data class UserStateResponse(
    val logged_in: Boolean,
    val user_id: Int?,
    val role: String?,
    val name: String?,
    val target_url: String?,
    val has_pending_gps: Boolean,
    val pending_order_id: String?,
    val agent_name: String?
)
