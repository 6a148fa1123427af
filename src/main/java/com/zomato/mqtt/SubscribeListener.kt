/*
 * Handles the result of an MQTT subscribe call for a batch of topics. Both paths stop the
 * SUBSCRIBE_REQUEST perf trace, trim the head of the client's request queue, dump subscription
 * state in debug mode, and end with processQueue.
 */
package com.zomato.mqtt

import com.zomato.mqtt.ZMqttClient.Companion.logDebug
import com.zomato.mqtt.ZMqttClient.Companion.logError
import com.zomato.mqtt.ZMqttClient.Companion.logInfo
import com.zomato.mqtt.init.ZMqtt
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

class SubscribeListener(
    private val topics: Array<String>,
    private val client: ZMqttClient,
    private val subscriber: MqttSubscriber
) : IMqttActionListener {

    /**
     * Built once, for example as [a, b], and reused in logs, trace attributes and tracker calls.
     */
    private val topicsText = topics.contentToString()

    override fun onSuccess(token: IMqttToken?) {
        client.logDebug("subscribe success $topicsText")
        ZMqtt.communicator?.stopFirebasePerfTrace(
            "SUBSCRIBE_REQUEST",
            hashMapOf(
                Pair("SERVER_URI", client.config.getServerUri()),
                Pair("REQUEST_TOPICS", topicsText)
            )
        )
        // Walks from the queue head. Non-subscribe requests are skipped. PROCESSING subscribe
        // requests are recorded in the subscriptions and removed, and INVALIDATED ones are
        // removed. The first subscribe request in any other state, such as QUEUED, ends the walk
        // and leaves later work untouched.
        val iterator = client.requestQueue.value.iterator()
        while (iterator.hasNext()) {
            val request = iterator.next()
            if (request.type != RequestType.SUBSCRIBE) continue
            when (request.status) {
                RequestStatus.PROCESSING -> {
                    client.addToSubscriptions(request as SubscribeRequest)
                    iterator.remove()
                }

                RequestStatus.INVALIDATED -> iterator.remove()
                else -> break
            }
        }
        subscriber.onTopicSubscribed(topics)
        client.tracker?.onSubscribe(topicsText)
        if (client.debugEnabled) {
            client.subscriptionStore.value.dumpState { message -> client.logInfo(message) }
        }
        // Called after the queue is trimmed, so the finished requests are gone when it runs.
        client.processQueue()
    }

    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
        client.logError("subscribe fail", exception)
        ZMqtt.communicator?.stopFirebasePerfTrace(
            "SUBSCRIBE_REQUEST",
            hashMapOf(
                Pair("SERVER_URI", client.config.getServerUri()),
                Pair("REQUEST_TOPICS", topicsText)
            )
        )
        client.tracker?.onSubscribeFail(topicsText)
        // Unlike onSuccess, this walk ignores type. INVALIDATED requests are removed, PROCESSING
        // ones get resetStatus, the first QUEUED request stops the walk, and any other status is
        // passed over.
        val iterator = client.requestQueue.value.iterator()
        while (iterator.hasNext()) {
            val request = iterator.next()
            when (request.status) {
                RequestStatus.INVALIDATED -> iterator.remove()
                RequestStatus.PROCESSING -> request.resetStatus()
                RequestStatus.QUEUED -> break
                else -> Unit
            }
        }
        if (client.debugEnabled) {
            client.subscriptionStore.value.dumpState { message -> client.logInfo(message) }
        }
        client.processQueue()
    }
}
