/*
 * GPS fix body for updateLocation; the order id here is text.
 */
package com.dravenor.solutions

data class LocationUpdate(
    val lat       : Double,
    val lng       : Double,
    val order_id  : String,
    val timestamp : Long
)
