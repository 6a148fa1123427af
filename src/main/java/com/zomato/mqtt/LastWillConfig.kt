/*
 * Describes the last-will message: its topic, payload, QoS and retain flag.
 */
package com.zomato.mqtt

data class LastWillConfig(
    val topic: String,
    val payload: String,
    val qos: Int,
    val isRetained: Boolean
)
