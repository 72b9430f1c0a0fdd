/*
 * Reply body for a location request, where lat and lng may be null.
 */
package com.dravenor.solutions

data class LocationResponsePayload(
    val order_id : Int,
    val status   : String,
    val lat      : Double?,
    val lng      : Double?
)
