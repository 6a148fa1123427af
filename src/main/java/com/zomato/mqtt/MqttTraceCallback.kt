/*
 * Adapts MqttTraceHandler to the client's log helpers, and keeps the Android layer's tag with each
 * debug or error message.
 */
package com.zomato.mqtt

import com.zomato.mqtt.ZMqttClient.Companion.logDebug
import com.zomato.mqtt.ZMqttClient.Companion.logError
import org.eclipse.paho.android.service.MqttTraceHandler

/**
 * Passes the Android client layer's traces into the client's log.
 */
class MqttTraceCallback(private val client: ZMqttClient) : MqttTraceHandler {
    override fun traceDebug(tag: String, message: String) {
        client.logDebug(message, tag)
    }

    override fun traceError(tag: String, message: String) {
        client.logError(message, tag = tag)
    }
}
