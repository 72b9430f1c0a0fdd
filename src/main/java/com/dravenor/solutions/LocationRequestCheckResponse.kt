/*
 * Result of polling for a pending request; order and agent fields may be null.
 */
package com.dravenor.solutions

data class LocationRequestCheckResponse(
    val has_pending : Boolean,
    val order_id    : String?,
    val agent_name  : String?
)
