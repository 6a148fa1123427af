/*
 * Handles the result of a single publish for one topic. Both outcomes log, stop the publish
 * performance trace and notify the tracker. Success removes the head of the client's request
 * queue, while failure marks the head as queued again. If debug is on, both then dump the
 * subscription store, and both end by calling processQueue.
 */
package com.zomato.mqtt

import com.zomato.mqtt.ZMqttClient.Companion.logDebug
import com.zomato.mqtt.ZMqttClient.Companion.logError
import com.zomato.mqtt.ZMqttClient.Companion.logInfo
import com.zomato.mqtt.init.ZMqtt
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

class PublishListener(val client: ZMqttClient, val topic: String): IMqttActionListener {
    override fun onSuccess(asyncActionToken: IMqttToken?) {
        client.logDebug("publish success $topic")

        ZMqtt.communicator?.stopFirebasePerfTrace(
            "PUBLISH_REQUEST",
            hashMapOf("PUBLISH_TOPIC" to topic)
        )
        client.tracker?.onPublish(topic)
        // Assumes the publish this listener belongs to is at the head of the queue; whatever is at
        // the head is dropped.
        client.requestQueue.value.remove()

        if(client.debugEnabled) {
            client.subscriptionStore.value.dumpState { message ->
                logRelayedMessage(client, message)
            }
        }

        client.processQueue()
    }

    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
        client.logError("publish fail", exception)
        ZMqtt.communicator?.stopFirebasePerfTrace(
            "PUBLISH_REQUEST",
            hashMapOf("PUBLISH_TOPIC" to topic)
        )
        client.tracker?.onPublishFail(topic)


        // The head request is not removed, only reset to QUEUED, so it stays first in the queue
        // when processQueue runs.
        client.requestQueue.value.peek().resetStatus()

        if(client.debugEnabled) {
            client.subscriptionStore.value.dumpState { message ->
                logPublishedMessage(client, message)
            }
        }

        client.processQueue()
    }

    /**
     * Both helpers pass the line to logInfo unchanged.
     */
    companion object {
        fun logRelayedMessage(client: ZMqttClient, message: String) {
            client.logInfo(message)
        }

        fun logPublishedMessage(client: ZMqttClient, message: String) {
            client.logInfo(message)
        }
    }
}
