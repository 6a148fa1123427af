/*
 * Handles the result of an MQTT unsubscribe call. Both paths stop the UNSUBSCRIBE_REQUEST perf
 * trace, report to the tracker and reconcile the leading PROCESSING requests of the client's
 * queue. They then hand control to checkLifecycleAndProceed instead of processQueue.
 */
package com.zomato.mqtt

import com.zomato.mqtt.ZMqttClient.Companion.logDebug
import com.zomato.mqtt.ZMqttClient.Companion.logError
import com.zomato.mqtt.ZMqttClient.Companion.logInfo
import com.zomato.mqtt.init.ZMqtt
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

class UnsubscribeListener(topics: Array<String>, private val client: ZMqttClient) :
    IMqttActionListener {

    private val topicsText = topics.contentToString()

    override fun onSuccess(token: IMqttToken?) {
        client.logDebug("unsubscribe success $topicsText")
        ZMqtt.communicator?.stopFirebasePerfTrace(
            "UNSUBSCRIBE_REQUEST",
            hashMapOf(
                Pair("SERVER_URI", client.config.getServerUri()),
                Pair("REQUEST_TOPICS", topicsText)
            )
        )
        client.tracker?.onUnsubscribe(topicsText)
        val iterator = client.requestQueue.value.iterator()
        // Because next() sits in the loop condition, each leading PROCESSING request is removed
        // whatever its type. The first request with another status is read by next() but stays
        // queued, and this ends the loop.
        while (iterator.hasNext() && iterator.next().status == RequestStatus.PROCESSING) {
            iterator.remove()
        }
        if (client.debugEnabled) {
            client.subscriptionStore.value.dumpState { message -> client.logInfo(message) }
        }
        client.checkLifecycleAndProceed()
    }

    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
        client.logError("unsubscribe fail", exception)
        ZMqtt.communicator?.stopFirebasePerfTrace(
            "UNSUBSCRIBE_REQUEST",
            hashMapOf(
                Pair("SERVER_URI", client.config.getServerUri()),
                Pair("REQUEST_TOPICS", topicsText)
            )
        )
        client.tracker?.onUnsubscribeFail(topicsText)
        // On failure the leading PROCESSING requests stay queued and only have their status reset;
        // the first request in any other state stops the walk.
        val iterator = client.requestQueue.value.iterator()
        while (iterator.hasNext()) {
            val request = iterator.next()
            if (request.status != RequestStatus.PROCESSING) break
            request.resetStatus()
        }
        if (client.debugEnabled) {
            client.subscriptionStore.value.dumpState { message -> client.logInfo(message) }
        }
        client.checkLifecycleAndProceed()
    }
}
