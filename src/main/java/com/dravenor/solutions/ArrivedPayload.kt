/*
 * Request body for agentArrived, naming the order by numeric id.
 */
package com.dravenor.solutions

data class ArrivedPayload(val order_id: Int)
