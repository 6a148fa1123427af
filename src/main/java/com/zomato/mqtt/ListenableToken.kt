/*
 * Implements Paho's IMqttToken for requests whose outcome arrives later by broadcast. The client
 * makes one per request and keeps it by id, and onReceive calls notifyComplete when the outcome
 * arrives. Waiters block on a one-shot latch, and a listener hears the outcome whether it was set
 * before completion or after it. Until notifyComplete runs, the getters return only their
 * defaults: zero, null or false.
 */
package com.zomato.mqtt

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage

/**
 * The token that the Android client layer returns. Its outcome arrives later as a broadcast, and an
 * action callback set after the call has returned still hears it.
 */
class ListenableToken(
    private val client: MqttAndroidClient,
    private var userContext: Any?,
    private var listener: IMqttActionListener?,
    private val topics: Array<String>?
) : IMqttToken {
    /**
     * Counts down once, in notifyComplete; isComplete reports a count of zero, and both forms of
     * waitForCompletion block on it.
     */
    private val done = CountDownLatch(1)
    private var exception: MqttException? = null
    private var messageId = 0
    private var grantedQos: IntArray? = null
    private var sessionPresent = false

    /**
     * Records the outcome, a null exception for success, and tells the listener if one is set.
     */
    fun notifyComplete(exception: MqttException?, messageId: Int, grantedQos: IntArray?, sessionPresent: Boolean) {
        this.exception = exception
        this.messageId = messageId
        this.grantedQos = grantedQos
        this.sessionPresent = sessionPresent
        // The fields are written before the countdown, so a thread released from await sees the
        // stored outcome rather than the defaults.
        done.countDown()
        listener?.let { tell(it) }
    }

    private fun tell(listener: IMqttActionListener) {
        exception?.let { listener.onFailure(this, it) } ?: listener.onSuccess(this)
    }

    override fun setActionCallback(listener: IMqttActionListener?) {
        this.listener = listener
        // A listener attached after completion is told at once; one attached before completion is
        // told later by notifyComplete.
        if (isComplete) listener?.let { tell(it) }
    }

    override fun getActionCallback(): IMqttActionListener? = listener

    override fun isComplete(): Boolean = done.count == 0L

    override fun getException(): MqttException? = exception

    override fun waitForCompletion() = waitForCompletion(-1)

    /**
     * A negative timeout waits for as long as it takes.
     */
    override fun waitForCompletion(timeout: Long) {
        // waitForCompletion() passes -1, so it takes this branch and waits without limit.
        if (timeout < 0) {
            done.await()
        } else if (!done.await(timeout, TimeUnit.MILLISECONDS)) {
            // For example, waitForCompletion(500) with no outcome after 500 ms throws a
            // client-timeout MqttException, and the token stays incomplete.
            throw MqttException(MqttException.REASON_CODE_CLIENT_TIMEOUT.toInt())
        }
        // A recorded failure is rethrown to the waiter, so a normal return means the request
        // succeeded.
        exception?.let { throw it }
    }

    /**
     * Reaches the Paho client through the host's connection map by this client's handle, and gives
     * null while the client has no host yet.
     */
    override fun getClient(): IMqttAsyncClient? = client.service?.connections?.get(client.clientHandle)?.client

    override fun getTopics(): Array<String>? = topics

    override fun setUserContext(userContext: Any?) {
        this.userContext = userContext
    }

    override fun getUserContext(): Any? = userContext

    override fun getMessageId(): Int = messageId

    override fun getGrantedQos(): IntArray? = grantedQos

    override fun getSessionPresent(): Boolean = sessionPresent

    // The broker's reply stays with the connection in the host; its parts come as the values above.
    override fun getResponse(): MqttWireMessage? = null
}
