/*
 * Pairs a topic with its QoS and a timestamp that defaults to the current time in epoch seconds.
 */
package com.zomato.mqtt

class MqttSubscription @JvmOverloads constructor(val topic: String, val qos: Int, val timestamp: Long = System.currentTimeMillis()/1000)
