/*
 * Receives analytics and diagnostic callbacks over the MQTT client's lifecycle. These cover
 * external requests, the results of subscribe, unsubscribe and publish, and connect and disconnect
 * outcomes with their exceptions and reason codes. They also cover message arrival, relay of new
 * and older messages to subscribers, and client clearing. Every method returns Unit, so an
 * implementation only records what it is told.
 */
package com.zomato.mqtt

interface MqttTracker {
    /**
     * Topics are passed as one String here and in the other topic callbacks, not as a list.
     */
    fun onRequestReceived(requestType: ExternalRequestType, topics: String)
    fun onSubscribe(topics: String)
    fun onUnsubscribe(topics: String)
    fun onSubscribeFail(topics: String)
    fun onUnsubscribeFail(topics: String)
    fun onPublish(topic: String)
    fun onPublishFail(topic: String)
    fun onDisconnectSuccess()
    fun onDisconnect(cause: String?)
    /**
     * Carries both the received message's timestamp and an earlier message timestamp, so the two
     * can be compared when tracking.
     */
    fun onMessageReceive(
        id: String,
        topic: String,
        keep: Boolean,
        timestamp: Long,
        previousMsgTimestamp: Long,
        payload: String
    )

    fun onConnectSuccess(reconnect: Boolean)
    fun onConnectFail(
        exception: Throwable?,
        asyncTaskActionTokenReasonCode: Int?,
        connectRetryCount: Int,
        clientId: String
    )

    fun onConnectRequest(
        retryCount: Int,
        isProcessInResumedState: Boolean,
        receiversCount: Int?,
        isCommunicatorPresent: Boolean?
    )

    fun onDisconnectFail(exception: Throwable?, asyncTaskActionTokenReasonCode: Int?)
    fun logException(tag: String, message: String, e: Exception?)
    fun isConnectedExceptionRaised(
        clientHandle: String,
        exceptionMessage: String?,
        returnFromProcessRequestQueue: Boolean
    )

    fun onBeforeConnectionStatusChanged(
        presentConnectionStatus: Boolean,
        futureConnectionStatus: Boolean
    )

    fun clearClient(source: String)
    fun onMessageRelayedToSubscribers(subscriber: MqttSubscriber?, topic: String)
    fun onOldMessageRelayedToSubscribers(subscriber: MqttSubscriber, topic: String)

    fun onSubscribedWithTimestamp(topic: String, timestamp: Long)
}
