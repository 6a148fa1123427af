/*
 * Keeps one MQTT connection open through the Paho Android client, tied to the app's process
 * lifecycle, and sends every subscribe, unsubscribe and publish through one FIFO request queue.
 * Public calls build requests and enqueue them, and processQueue sends the run of same-type
 * requests at the head when connected, or posts a connect when the process is resumed. The Paho
 * callbacks, action listeners and network callback all lead back into processQueue, and they share
 * the queue, the subscription store, the retry counters and the cleared flag. Going to background
 * posts a disconnect 5 s later, and resuming cancels it. No connect happens until subscribe or
 * diffSubscribe has supplied connect options.
 */
package com.zomato.mqtt

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Handler
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zomato.mqtt.common.ZMqttMessageListener
import com.zomato.mqtt.init.ZMqtt
import java.net.UnknownHostException
import java.util.LinkedList
import javax.net.ssl.SSLContext
import kotlin.math.max
import org.eclipse.paho.android.service.MqttAndroidClientImpl
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject

/**
 * Observes the process lifecycle from construction until clearClient. Connect, disconnect and
 * queue draining are driven by lifecycle events, network events and Paho callbacks rather than by
 * callers.
 */
class ZMqttClient
@Deprecated("Use MqttClient::createInstance()")
constructor(
    context: Context,
    internal val config: MqttConfig,
    internal var tracker: MqttTracker? = null
) : LifecycleObserver {
    // The application context is kept, so the long-lived client does not keep the passed Activity
    // or Service alive.
    private val context: Context = context.applicationContext
    internal val debugEnabled: Boolean = config.isDebugEnabled()
    private val ignoreTimeStamp: Boolean = config.ignoreTimeStamp()

    // The head request decides what processQueue sends next. A request stays in the queue with
    // status PROCESSING while its call is in flight.
    internal val requestQueue = lazy { LinkedList<MqttRequest>() }
    // Holds topic-to-subscriber links, per-topic QoS and timestamp, and foreground thresholds.
    // connectionLost rebuilds subscribe requests from it.
    internal val subscriptionStore = lazy { SubscriptionStore() }
    // subscribe and diffSubscribe set this, and buildConnectOptions reads it. Until one of those
    // calls, no connect is attempted and requests wait in the queue.
    private lateinit var connectOptions: ConnectOptions
    // Handler() binds to the looper of whichever thread first reads this lazy value, and every
    // connect and disconnect runnable is posted there.
    private val handler = lazy { Handler() }

    // Set on ON_STOP and consumed on ON_RESUME. It is null while in foreground or before the first
    // stop.
    private var backgroundSince: Long? = null

    private val networkMonitor = lazy { createNetworkMonitor }
    // Built on first use. isConnected and releaseClient check isInitialized, so querying state
    // alone does not create the Paho client.
    private val mqttAndroidClient: Lazy<MqttAndroidClientImpl> = lazy { createMqttAndroidClient }
    // One Runnable instance per client is needed, because removeCallbacks matches by identity, and
    // the getters that build these runnables make a new one on each read.
    private val connectRunnable = lazy { createConnectRunnable }
    private val disconnectRunnable = lazy { createDisconnectRunnable }

    init {
        // addObserver brings the observer up to the current state, so onProcessResume can run
        // inside this constructor when the process is already resumed.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    // Runs on every process resume until clearClient. It reports the background time to
    // thresholded subscribers, cancels the pending delayed disconnect, drains the queue (which
    // connects if needed) and starts network monitoring again.
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onProcessResume() {
        if (cleared) {
            return
        }
        lifeCycleTracker?.trackEvent(ZMQTTLifeCycleTracker.ENAME_PROCESS_RESUMED)
        backgroundSince?.let { backgroundSince ->
            // Tell each subscriber how much of its threshold is left after the time spent in background
            val diff = System.currentTimeMillis() - backgroundSince
            subscriptionStore.value.foregroundThresholds.forEach { (subscriber, foregroundThreshold) ->
                foregroundThreshold?.let { threshold ->
                    subscriber.onBackgroundToForeground(max(threshold - diff, 0L))
                }
            }
            this.backgroundSince = null
        }
        logDebug("process resumed")
        tracker?.onBeforeConnectionStatusChanged(isConnected(), true)
        // Cancels the disconnect posted 5 s after ON_STOP, so a quick return to the app keeps the
        // same connection.
        handler.value.removeCallbacks(disconnectRunnable.value)
        processQueue()
        networkMonitor.value.registerCallback()
    }

    // Uses ON_STOP, not ON_PAUSE, so short interruptions such as a dialog do not trigger a
    // disconnect. checkLifecycleAndProceed also calls this method directly when a request arrives
    // while the app is in background.
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onProcessStop() {
        if (cleared) {
            return
        }
        lifeCycleTracker?.trackEvent(ZMQTTLifeCycleTracker.ENAME_PROCESS_STOPPED)
        backgroundSince = System.currentTimeMillis()
        tracker?.onBeforeConnectionStatusChanged(isConnected(), false)
        // Gives the app 5000 ms to return before the connection is closed. onProcessResume cancels
        // this post.
        handler.value.postDelayed(disconnectRunnable.value, 5000)
        // Drops any pending connect attempt, including one scheduled by the retry backoff, so no
        // connect runs while in background.
        handler.value.removeCallbacks(connectRunnable.value)
        networkMonitor.value.unregisterCallback()
    }

    // Backoff base in ms. ConnectListener.onFailure raises it in 5000 steps up to 60000, and
    // connectComplete sets it back to 0.
    private var retryDelay: Long = 0L
    // Counts failed connects since the last success and is reported to the tracker on each
    // attempt.
    private var connectAttempts = 0
    private var lifeCycleTracker: ZMQTTLifeCycleTracker? = null
    // Becomes true only in clearClient and is never reset. After that, the lifecycle handlers and
    // processQueue return at once.
    private var cleared = false

    // Enqueues one subscribe request for all given topics. Topics that already have subscribers in
    // the store are attached locally in enqueueRequest, with no network call.
    fun subscribe(
        subscriptions: ArrayList<MqttSubscription>,
        subscriber: MqttSubscriber,
        connectOptions: ConnectOptions,
        thresholdTimeInMillies: Long? = null,
        lifeCycleTracker: ZMQTTLifeCycleTracker? = null
    ) {
        this.lifeCycleTracker = lifeCycleTracker
        val store = subscriptionStore.value
        // A threshold is kept only when one is given.
        thresholdTimeInMillies?.run { store.foregroundThresholds.put(subscriber, thresholdTimeInMillies) }
        tracker?.onRequestReceived(
            ExternalRequestType.SUBSCRIBE,
            subscriptions.joinToString { it.topic })
        // The last call's options win for every later connect, including reconnects for other
        // subscribers.
        this.connectOptions = connectOptions
        enqueueRequest(SubscribeRequest(subscriptions, subscriber))
    }


    /**
     * Performs a differential subscription for the given subscriber.
     * Compares current subscriptions with the new list and:
     * - Subscribes to newly added topics.
     * - Unsubscribes from topics that are no longer present.
     *
     * @param subscriptions The new list of MQTT subscriptions.
     * @param subscriber The subscriber requesting the subscriptions.
     * @param connectOptions Connection options for the MQTT client.
     */

    fun diffSubscribe(
        subscriptions: ArrayList<MqttSubscription>,
        subscriber: MqttSubscriber,
        connectOptions: ConnectOptions,
        thresholdTimeInMillies: Long? = null,
        lifeCycleTracker: ZMQTTLifeCycleTracker? = null
    ) {
        // The tracker passed last replaces any earlier one, and null clears it.
        this.lifeCycleTracker = lifeCycleTracker
        val store = subscriptionStore.value
        thresholdTimeInMillies?.run { store.foregroundThresholds.put(subscriber, thresholdTimeInMillies) }
        tracker?.onRequestReceived(
            ExternalRequestType.DIFFSUBSCRIBE,
            subscriptions.joinToString { it.topic })
        this.connectOptions = connectOptions
        // Drops this subscriber's queued subscribe requests first, so the diff is made against the
        // store and not against requests that were never sent.
        removePendingSubscriptions(subscriber)

        // Only topics already recorded in the store count as existing, so topics still in flight
        // are not part of the diff.
        val existingTopics = subscriptionStore.value.getTopicsForSubscriber(subscriber)
        if (existingTopics.isEmpty()) {
            // No previous subscriptions — just subscribe to all
            enqueueRequest(SubscribeRequest(subscriptions, subscriber))
        } else {
            val subscribeList = arrayListOf<MqttSubscription>()
            val unsubscribeList = mutableListOf<String>()

            val newTopics = subscriptions.map { it.topic }.toSet()

            // Topics to subscribe: those in subscriptions but not in existing set
            subscriptions.forEach {
                if (!existingTopics.contains(it.topic)) {
                    subscribeList.add(it)
                }
            }
            // For example, existing {a, b} and new [b, c] give subscribeList [c] and
            // unsubscribeList [a].
            existingTopics.forEach { if (!newTopics.contains(it)) unsubscribeList.add(it) }
            // Subscribe to new topics
            enqueueRequest(SubscribeRequest(subscribeList, subscriber))
            // Unsubscribe from topics no longer in subscriptions
            subscriptionStore.value.removeSubscriptions(subscriber, unsubscribeList)
                .takeIf { it.isNotEmpty() }?.let { enqueueRequest(UnsubscribeRequest(it)) }
        }
    }

    /**
     * Use this method to check whether a subscriber is subscribed to a topic or not
     *
     * @param subscriber: Subscriber to check for
     * @param topic: TopicName as String
     * @return true if the topic is among the subscriber's topics, else false
     *
     */
    fun isTopicSubscribed(subscriber: MqttSubscriber, topic: String): Boolean {
        val topics = subscriptionStore.value.getTopicsForSubscriber(subscriber)
        if (topics.isEmpty()) {
            return false
        }
        return topics.contains(topic)
    }

    // Removes the subscriber's threshold and pending subscribes, then removes all of its topics
    // from the store. An unsubscribe is sent only for the topics removeSubscriptions returns.
    fun unsubscribe(subscriber: MqttSubscriber) {
        val store = subscriptionStore.value
        store.foregroundThresholds.remove(subscriber)
        removePendingSubscriptions(subscriber)
        store.removeSubscriptions(
            subscriber,
            store.subscriberTopics[subscriber]?.toList() ?: emptyList()
        )
            .takeIf { it.isNotEmpty() }
            ?.run {
                tracker?.onRequestReceived(
                    ExternalRequestType.UNSUBSCRIBE,
                    joinToString { it })
                enqueueRequest(UnsubscribeRequest(topics = this))
            }
    }

    // Makes one request per topic. processQueue sends only the head publish each time, so [a, b]
    // goes out as two publishes, one after the other.
    fun publish(topics: List<String>, message: String) {
        tracker?.onRequestReceived(ExternalRequestType.PUBLISH, topics.joinToString { it })
        topics.forEach { topic ->
            enqueueRequest(PublishRequest(topic, message))
        }
    }

    // Returns false before the Paho client exists, so calling this never creates one. An
    // IllegalArgumentException from the Paho client is also read as not connected.
    fun isConnected(): Boolean {
        if (!mqttAndroidClient.isInitialized()) {
            return false
        }
        return try {
            mqttAndroidClient.value.isConnected
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    // Posts the disconnect without delay and stops all other triggers, then sets cleared. The
    // disconnect runs later on the handler and does not check cleared, but processQueue, called
    // from its listener, then returns at once.
    fun clearClient(source: String) {
        handler.value.post(disconnectRunnable.value)
        handler.value.removeCallbacks(connectRunnable.value)
        networkMonitor.value.unregisterCallback()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        tracker?.clearClient(source)
        tracker = null
        cleared = true
    }

    fun hasTopicsSubscribed(subscriber: MqttSubscriber): Boolean {
        return !subscriptionStore.value.getTopicsForSubscriber(subscriber).isEmpty()
    }

    // Creates the Paho client if it does not exist yet.
    fun getClientId(): String {
        return mqttAndroidClient.value.clientId
    }

    // Stores QoS and timestamp per topic and links the subscriber. connectionLost later uses these
    // values to rebuild subscribe requests.
    internal fun addToSubscriptions(request: SubscribeRequest) {
        request.subscriptions.forEach { subscription ->
            tracker?.onSubscribedWithTimestamp(subscription.topic, subscription.timestamp)
            val store = subscriptionStore.value
            store.topicDetails[subscription.topic] = Pair(subscription.qos, subscription.timestamp)
            store.addSubscription(request.subscriber, subscription.topic)
        }
    }

    // A request arriving below STARTED is treated like a process stop, which schedules the delayed
    // disconnect. Otherwise the queue is drained.
    internal fun checkLifecycleAndProceed() {
        if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            onProcessStop()
        } else {
            processQueue()
        }
    }

    // Removes this subscriber's subscribe requests that are still QUEUED. Ones already sent are
    // marked INVALIDATED instead, because their call is in flight, and connectionLost drops
    // INVALIDATED requests.
    private fun removePendingSubscriptions(subscriber: MqttSubscriber) {
        val iterator = requestQueue.value.iterator()

        while (iterator.hasNext()) {
            val request = iterator.next()
            if (request.type == RequestType.SUBSCRIBE) {
                val subRequest = request as SubscribeRequest
                if (subRequest.subscriber == subscriber) {
                    when (subRequest.status) {
                        RequestStatus.QUEUED -> iterator.remove()
                        RequestStatus.PROCESSING -> subRequest.status = RequestStatus.INVALIDATED
                        RequestStatus.INVALIDATED -> {}
                    }
                }
            }
        }
    }

    // The network callback is registered on every enqueue and is a no-op when already registered.
    // A subscribe request's topic list is trimmed in place before it is queued.
    private fun enqueueRequest(request: MqttRequest) {
        networkMonitor.value.registerCallback()
        when (request.type) {
            RequestType.SUBSCRIBE -> {
                val subRequest = request as SubscribeRequest
                val iterator = subRequest.subscriptions.iterator()
                while (iterator.hasNext()) {
                    val subscription = iterator.next()
                    val subscribers = subscriptionStore.value.topicSubscribers
                    // The topic already has subscribers, so the broker subscription exists. This
                    // subscriber is linked and notified right away, with no network call.
                    if (subscribers.containsKey(subscription.topic)) {
                        tracker?.onSubscribe(subscription.topic)
                        subscriptionStore.value.addSubscription(
                            subRequest.subscriber,
                            subscription.topic
                        )
                        subRequest.subscriber.onTopicSubscribed(arrayOf(subscription.topic))
                        iterator.remove()
                    } else {
                        val element =
                            requestQueue.value.firstOrNull { queued -> queued.type == RequestType.SUBSCRIBE && (queued as SubscribeRequest).subscriptions.any { it.topic == subscription.topic && queued.subscriber == subRequest.subscriber } }
                        if (element == null) {
                            // same array will be used to process the request
                        } else {
                            // Drops the duplicate topic. For example, with "b" already queued for
                            // this subscriber, a new request for [b, c] is queued as [c].
                            iterator.remove()
                        }
                    }
                }
                // A request whose topics were all handled locally or were duplicates is discarded.
                if (subRequest.subscriptions.isNotEmpty()) {
                    addToQueue(request)
                }
            }

            RequestType.UNSUBSCRIBE, RequestType.PUBLISH -> {
                addToQueue(request)
            }
        }
    }

    // Appends the request and tries to drain at once.
    private fun addToQueue(request: MqttRequest) {
        requestQueue.value.add(request)
        if (requestQueue.value.size > 0) {
            processQueue()
        }
    }

    // Guards run in order: an empty queue or a cleared client, then a failing Paho probe, then no
    // connection (connect only when resumed), then a head already in flight. After that, the head
    // and the requests of the same type that follow it are sent.
    internal fun processQueue() {
        val reqQueue = requestQueue.value
        // A cleared client sends and connects no more.
        if (reqQueue.size == 0 || cleared) {
            return;
        }
        try {
            // Probes the raw client. An IllegalArgumentException here is reported and ends the
            // drain without a connect attempt.
            mqttAndroidClient.value.isConnected
        } catch (e: IllegalArgumentException) {
            tracker?.isConnectedExceptionRaised(mqttAndroidClient.value.clientHandle, e.message, true)
            return
        }
        if (isConnected().not()) {
            with(ProcessLifecycleOwner.get()) {
                logDebug("current lifecycle state ${lifecycle.currentState.name}")
                // Connects only in foreground. In background the queue waits for onProcessResume
                // or the network callback.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    handler.value.post(connectRunnable.value)
                } else {
                    logDebug("app in background")
                }
            }
            return;
        }
        // A head that is not QUEUED means a batch is still in flight, so nothing more is sent
        // until it finishes.
        if (reqQueue.peek().status != RequestStatus.QUEUED) {
            return;
        }

        val requestType = reqQueue.peek().type
        val queueIterator = reqQueue.iterator()
        when (requestType) {
            RequestType.SUBSCRIBE -> {
                // Each consecutive subscribe request gets its own subscribe call and listener. For
                // example, [S1, S2, U1] sends S1 and S2, then stops at U1.
                while (queueIterator.hasNext()) {
                    val topics = mutableListOf<String>()
                    val qos = mutableListOf<Int>()
                    val item = queueIterator.next()
                    if (requestType != item.type) {
                        break
                    }
                    val subRequest = item as SubscribeRequest
                    subRequest.status = RequestStatus.PROCESSING
                    subRequest.subscriptions.forEach {
                        // Blank topics are skipped, and each QoS entry stays paired by index with
                        // its topic.
                        if (it.topic.isNotBlank()) {
                            topics.add(it.topic)
                            qos.add(it.qos)
                        }
                    }
                    val topicArray = topics.toTypedArray()
                    ZMqtt.communicator?.startFirebasePerfTrace("SUBSCRIBE_REQUEST")
                    mqttAndroidClient.value.subscribe(
                        topicArray,
                        qos.toIntArray(),
                        null,
                        null
                    ).actionCallback = SubscribeListener(
                        topicArray,
                        this@ZMqttClient,
                        subRequest.subscriber
                    )
                }
            }

            RequestType.UNSUBSCRIBE -> {
                val topics = mutableListOf<String>()
                // Consecutive unsubscribe requests are merged into one call. For example, [U1(a,
                // b), U2(c), P] sends a single unsubscribe for [a, b, c].
                while (queueIterator.hasNext()) {
                    val item = queueIterator.next()
                    if (requestType != item.type) {
                        break
                    }
                    val unsubRequest = item as UnsubscribeRequest

                    unsubRequest.status = RequestStatus.PROCESSING
                    unsubRequest.topics.filter { it.isNotBlank() }.run {
                        topics.addAll(this)
                    }
                }
                val topicArray = topics.toTypedArray()
                ZMqtt.communicator?.startFirebasePerfTrace("UNSUBSCRIBE_REQUEST")
                mqttAndroidClient.value.unsubscribe(topicArray, null, null).actionCallback =
                    UnsubscribeListener(
                        topicArray,
                        this@ZMqttClient
                    )
            }

            RequestType.PUBLISH -> {
                // Only the head publish is sent, with QoS 0 and no retain.
                val publishRequest = reqQueue.peek() as PublishRequest
                publishRequest.status = RequestStatus.PROCESSING
                if (publishRequest.topic.isNotBlank()) {
                    val topic = publishRequest.topic
                    val message = publishRequest.message
                    ZMqtt.run { communicator?.startFirebasePerfTrace("PUBLISH_REQUEST") }
                    mqttAndroidClient.value.publish(
                        topic,
                        message.toByteArray(),
                        0,
                        false,
                        null,
                        null
                    ).actionCallback = PublishListener(this@ZMqttClient, topic)
                } else {
                    // A blank topic is not published; it leaves the queue so the rest go out.
                    reqQueue.remove()
                    // Recursion sends the next request at once. It ends when the queue empties or
                    // the head is not a publish.
                    processQueue()
                }
            }
        }
    }

    // Reads connectOptions, which is lateinit, so it must only be called after subscribe or
    // diffSubscribe. connectClient checks this before calling it.
    private fun buildConnectOptions(): MqttConnectOptions {
        val options = MqttConnectOptions().apply {
            userName = connectOptions.username
            password = connectOptions.password
            keepAliveInterval = connectOptions.keepAliveInterval
        }
        val sslContext = SSLContext.getInstance("TLSv1.2")
        // Null key managers, trust managers and random make JSSE use the platform defaults for
        // TLSv1.2.
        sslContext.init(null, null, null)
        options.socketFactory = sslContext.socketFactory
        // The last will is set only when the config supplies one.
        config.getLastWill()?.run {
            options.setWill(topic, payload.toByteArray(), qos, isRetained)
        }
        return options
    }

    // Does nothing until the Paho client exists. Otherwise it unregisters the Paho client's local
    // broadcast receiver, calls shutdown on its service, and drops the service reference and the
    // pending tokens. The same client object stays in the lazy value.
    private fun releaseClient() {
        if (!mqttAndroidClient.isInitialized()) {
            return
        }
        mqttAndroidClient.value.run {
            if (this.context != null && this.receiverRegistered) {
                // Locks on the Paho client while the receiver flag is cleared.
                synchronized(this) {
                    LocalBroadcastManager.getInstance(this.context)
                        .unregisterReceiver(this@run)
                    this.receiverRegistered = false
                }
                if (this.service != null) {
                    this.service.shutdown()
                    this.service = null
                    this.tokens.clear()
                }
            }
        }
    }

    // Set on the Paho client when it is created. It receives connection events and incoming
    // messages.
    inner class MqttCallbacks : MqttCallbackExtended {
        private val client: ZMqttClient
            get() {
                return this@ZMqttClient
            }

        /**
         * Runs for first connects and for reconnects. It drains the waiting queue and sets the
         * backoff base back to 0.
         */
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            client.logDebug("connect complete")
            ZMqtt.communicator?.run {
                stopFirebasePerfTrace("CONNECT_REQUEST", hashMapOf("SERVER_URI" to client.config.getServerUri()))
            }
            client.tracker?.onConnectSuccess(reconnect)
            client.processQueue()
            client.retryDelay = 0
        }

        /**
         * Expects a JSON payload with timestamp, data, type and id fields. optLong gives 0 and
         * optString gives an empty value when a field is missing. A payload that is not JSON
         * throws, is logged, and is not passed on, including to ZMqttMessageListener.
         */
        override fun messageArrived(topic: String?, message: MqttMessage?) {
            val payload = message?.payload
            if(message == null || payload == null) return
            client.apply {
                topic?.run {
                    try {
                        val msg = String(payload)
                        val jsonObject = JSONObject(msg)

                        val timestamp = jsonObject.optLong("timestamp")
                        val data = jsonObject.optString("data")
                        val type = jsonObject.optString("type")
                        val id = jsonObject.optString("id")

                        // first is whether the message counts as new for the topic, as the log
                        // shows. second is passed to the tracker unchanged.
                        val messageState = subscriptionStore.value.updateTimestamp(topic, timestamp)

                        logError("should keep: ${ignoreTimeStamp or messageState.first}")
                        logInfo("$topic: $msg isMessageNew: ${messageState.first}")
                        tracker?.onMessageReceive(
                            id, topic,
                            ignoreTimeStamp or messageState.first,
                            timestamp,
                            messageState.second,
                            msg
                        )

                        // With ignoreTimeStamp set, every message goes to the subscribers,
                        // whatever its timestamp.
                        if (ignoreTimeStamp or messageState.first) {
                            subscriptionStore.value.topicSubscribers[topic].orEmpty().forEach {
                                // get() can return null, and then no callback runs, but the
                                // tracker is still told the message was relayed.
                                val subscriber = it.get()
                                if (subscriber is MqttSubscriberV2) {
                                    subscriber.onMessageReceivedWithTopic(type, data, topic)
                                } else {
                                    subscriber?.onMessageReceived(type, data)
                                }
                                tracker?.onMessageRelayedToSubscribers(subscriber, topic)
                            }
                        } else if (!messageState.first) {
                            // An old message reaches only OldMessageSubscriber instances, and only
                            // as a signal, without its data.
                            subscriptionStore.value.topicSubscribers[topic].orEmpty().forEach {
                                val subscriber = it.get()
                                if (subscriber is OldMessageSubscriber) {
                                    subscriber.relayOldMessage()
                                    tracker?.onOldMessageRelayedToSubscribers(subscriber, topic)
                                }
                            }
                        }

                        // Runs for both new and old messages, after the subscribers, with the raw
                        // MqttMessage.
                        ZMqttMessageListener.onMessageReceived(
                            topic,
                            message
                        )
                    } catch (e: Exception) {
                        logError("exception in messageArrived: ", e)
                    }

                }
            }
        }

        /**
         * Rebuilds the queue for the next session. Pending unsubscribes are dropped, because
         * MqttConnectOptions keeps Paho's default clean session and the new session starts with no
         * subscriptions. Invalidated requests are dropped, and the rest are reset so they can be
         * sent again.
         */
        override fun connectionLost(cause: Throwable?) {
            client.logError("connection lost", cause)
            client.tracker?.onDisconnect(cause?.message)
            client.requestQueue.value.removeAll {
                with(it.status) {
                    if (it.type == RequestType.UNSUBSCRIBE || this == RequestStatus.INVALIDATED)
                        true
                    else {
                        it.resetStatus()
                        false
                    }
                }

            }
            // Queue the known subscriptions again so they are restored on reconnect
            val store = client.subscriptionStore.value
            // Adds one subscribe request per subscriber with its stored QoS and timestamp. A topic
            // without stored details falls back to QoS 0 and timestamp 0.
            client.requestQueue.value.addAll(
                if (store.subscriberTopics.isEmpty()) {
                    emptyList()
                } else {
                    store.subscriberTopics.map { (subscriber, topics) ->
                        SubscribeRequest(
                            topics.mapTo(ArrayList<MqttSubscription>(topics.size)) { topic ->
                                MqttSubscription(
                                    topic,
                                    store.topicDetails[topic]?.first ?: 0,
                                    store.topicDetails[topic]?.second ?: 0L
                                )
                            },
                            subscriber
                        )
                    }
                }
            )
            if (client.debugEnabled)
                client.subscriptionStore.value.dumpState { client.logInfo(it) }
            // The store is cleared after the requests are rebuilt, so it fills again only as
            // subscriptions are added back.
            client.subscriptionStore.value.run {
                topicDetails.clear()
                topicSubscribers.clear()
                subscriberTopics.clear()
            }
            // Posts a connect if the process is resumed, and otherwise leaves the rebuilt queue
            // waiting.
            client.processQueue()
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
        }
    }

    // Watches any network through ConnectivityManager to restart draining when connectivity
    // returns. A null service from the as? cast turns every call into a no-op.
    inner class NetworkMonitor(context: Context) {
        /**
         * Guards against registering the same callback twice and against unregistering one that is
         * not registered.
         */
        private var registered = false

        private val client: ZMqttClient
            get() {
                return this@ZMqttClient
            }
        private val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        private val networkCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // A network event in background unregisters the callback, and onProcessResume
                    // registers it again.
                    if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED).not()) {
                        unregisterCallback()
                        return
                    }
                    val networkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo
                    // Drains only when disconnected with pending requests and the active network
                    // reports itself connected. processQueue then posts the connect.
                    if (!isConnected() && !requestQueue.value.isEmpty() && networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected) {
                        processQueue()
                    }
                }

                // Re-registers right away while in foreground, so monitoring continues.
                override fun onUnavailable() {
                    unregisterCallback()
                    if(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        registerCallback()
                    }
                }
            }

        fun registerCallback() {
            if (!registered) {
                connectivityManager?.registerNetworkCallback(
                    NetworkRequest.Builder().build(),
                    networkCallback
                )
                registered = true
            }
        }

        /**
         * Any exception from unregistering is reported to the tracker. The flag is cleared in
         * finally, so a later registerCallback can still register.
         */
        fun unregisterCallback() {
            if (registered) {
                try {
                    connectivityManager?.unregisterNetworkCallback(networkCallback)
                } catch (e: Exception) {
                    client.tracker?.logException("ZMQTT", e.message.toString(), null)
                } finally {
                    registered = false
                }
            }
        }

    }

    // Handles the result of each connect. Success only resets the attempt count, since the queue
    // drains in connectComplete.
    class ConnectListener(private val client: ZMqttClient) : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            client.logDebug("connect success")
            client.connectAttempts = 0
        }

        override fun onFailure(asyncActionToken: IMqttToken?, cause: Throwable?) {
            ZMqtt.communicator?.run {
                stopFirebasePerfTrace("CONNECT_REQUEST", hashMapOf("SERVER_URI" to client.config.getServerUri()))
            }
            client.tracker?.onConnectFail(cause,asyncActionToken?.exception?.reasonCode?.toInt(),client.connectAttempts, client.config.getClientId())
            client.logError("connect fail", cause)
            // Unknown host gets no retry. Connecting resumes through the network callback or the
            // next resume.
            if (cause?.cause is UnknownHostException) {
                return
            }
            when (asyncActionToken?.exception?.reasonCode?.toShort()) {
                MqttException.REASON_CODE_CLIENT_CONNECTED -> {
                    // Already connected, send everything waiting
                    client.processQueue()
                    return
                }

                MqttException.REASON_CODE_CONNECT_IN_PROGRESS -> {
                    // Connection already in progress, bail out expecting the callback to trigger
                    return
                }
            }
            // Schedule another attempt
            client.run {
                connectAttempts += 1
                // retryDelay goes 5000, 10000, … up to 60000 and then stays there.
                if (retryDelay < 60000) { // ceilTo60Sec
                    retryDelay += 5000 // increaseBy5Sec
                }
                // Adds 0 to 5000 ms of jitter, both ends included. For example, the third failure
                // waits between 15000 and 20000 ms.
                handler.value.postDelayed(connectRunnable.value, retryDelay + (0..5000).random())
            }
        }
    }

    // Handles the result of each disconnect. If the user came back while it ran, the queue is
    // drained again, which reconnects.
    class DisconnectListener(private val client: ZMqttClient) : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            client.logDebug("disconnect success")
            client.tracker?.onDisconnectSuccess()
            ZMqtt.communicator?.run {
                stopFirebasePerfTrace("DISCONNECT_REQUEST", hashMapOf("SERVER_URI" to client.config.getServerUri()))
            }
            // Releases the client's receiver and service after every successful disconnect, before
            // any reconnect.
            client.releaseClient()
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                client.processQueue()
            }
        }

        override fun onFailure(asyncActionToken: IMqttToken?, cause: Throwable?) {
            client.logError("disconnect fail", cause)
            client.tracker?.onDisconnectFail(cause,asyncActionToken?.exception?.reasonCode?.toInt())
            ZMqtt.communicator?.run {
                stopFirebasePerfTrace("DISCONNECT_REQUEST", hashMapOf("SERVER_URI" to client.config.getServerUri()))
            }
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                client.processQueue()
            }
        }
    }

    companion object {
        /**
         * All three log helpers print only when debug is enabled in the config.
         */
        internal fun ZMqttClient.logDebug(text: CharSequence, tag: String = "ZMQTT") {
            if (debugEnabled) {
                Log.d(tag, text.toString())
            }
        }

        internal fun ZMqttClient.logInfo(text: CharSequence) {
            if (debugEnabled) {
                Log.i("ZMQTT", text.toString())
            }
        }

        internal fun ZMqttClient.logError(text: CharSequence, e: Throwable? = null, tag: String = "ZMQTT") {
            if (debugEnabled) {
                Log.e(tag, text.toString(),e);
            }
        }

        private val ZMqttClient.createNetworkMonitor: NetworkMonitor
            get() {
                return NetworkMonitor(context)
            }

        private val ZMqttClient.createMqttAndroidClient: MqttAndroidClientImpl
            get() {
                // Tracing goes to MqttTraceCallback, and MqttCallbacks receives connection and
                // message events.
                return MqttAndroidClientImpl(
                    context,
                    config.getServerUri(),
                    config.getClientId()
                ).apply {
                    setTraceEnabled(true)
                    setTraceCallback(MqttTraceCallback(this@createMqttAndroidClient))
                    setCallback(MqttCallbacks())
                }
            }

        /**
         * Skips the connect in background or before connect options are set. An
         * IllegalArgumentException from the Paho client is reported, and processQueue is then
         * called once.
         */
        private fun ZMqttClient.connectClient() {
            try {
                tracker?.run {
                    onConnectRequest(
                        connectAttempts,
                        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                        null,
                        ZMqtt.communicator != null
                    )
                }
                // The tracker records the attempt even when it is skipped in background or before
                // connect options are given.
                if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED).not() || !::connectOptions.isInitialized) return
                ZMqtt.run { communicator?.startFirebasePerfTrace("CONNECT_REQUEST") }
                mqttAndroidClient.value.connect(
                    buildConnectOptions(), null,
                    null
                ).actionCallback = ConnectListener(this)
            } catch (e: IllegalArgumentException) {
                tracker?.isConnectedExceptionRaised(
                    mqttAndroidClient.value.clientHandle,
                    e.message,
                    false
                )
                processQueue()
            }
        }

        /**
         * Builds a new Runnable on each read, so it is only read through the lazy connectRunnable,
         * which keeps one instance for postDelayed and removeCallbacks.
         */
        private val ZMqttClient.createConnectRunnable: Runnable
            get() = Runnable { connectClient() }

        /**
         * A connected client is disconnected and then released in DisconnectListener. Otherwise it
         * is released right away.
         */
        private fun ZMqttClient.disconnectClient() {
            if (isConnected()) {
                ZMqtt.run { communicator?.startFirebasePerfTrace("DISCONNECT_REQUEST") }
                mqttAndroidClient.value.disconnect().actionCallback =
                    DisconnectListener(this)
            } else {
                releaseClient()
            }
        }

        private val ZMqttClient.createDisconnectRunnable: Runnable
            get() = Runnable { disconnectClient() }
    }
}
