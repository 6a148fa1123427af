/*
 * Checks message delivery and subscription bookkeeping of ZMqttClient end to end against a
 * TestBroker. It covers parsing JSON payloads into type and data, filtering by topic and
 * timestamp, topics shared between subscribers, diffSubscribe, unsubscribe, the queries and
 * publish. Every test runs with the process resumed, and stop clears any client made through
 * client() and resets the global communicator. Broker events are strings such as subscribe app
 * news, and the tests count them to prove what reached the broker.
 */
package com.zomato.mqtt

import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.zomato.mqtt.common.ZMqttListener
import com.zomato.mqtt.common.ZMqttMessageListener
import com.zomato.mqtt.init.ZMqtt
import java.time.Duration
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val broker = TestBroker()
    private val recorder = RecordingTracker()
    private val options = ConnectOptions("user", "secret", 60)
    /**
     * Set by client() so that stop can clear it; a client built directly, as in the first test, is
     * cleared by that test.
     */
    private var client: ZMqttClient? = null

    @Before
    fun resume() = moveProcess(Lifecycle.Event.ON_RESUME)

    @After
    fun stop() {
        client?.clearClient("test")
        shadowOf(Looper.getMainLooper()).idle()
        ZMqtt.initialize(null)
        broker.stop()
    }

    private fun client(config: MqttConfig = config(broker.uri)) =
        ZMqttClient(RuntimeEnvironment.getApplication(), config, recorder.tracker).also { client = it }

    /**
     * Subscribes and waits for the acknowledgement, using the test's own options unless others are
     * given.
     */
    private fun ZMqttClient.subscribed(subscriber: RecordingSubscriber, vararg subscriptions: MqttSubscription, options: ConnectOptions = this@MessagingTest.options) {
        subscribe(arrayListOf(*subscriptions), subscriber, options)
        waitFor { subscriber.subscribed.isNotEmpty() }
    }

    @Test
    fun subscriberGetsTypeAndDataOfJsonMessage() {
        // Built without a tracker, so that argument can be left out.
        val client = ZMqttClient(RuntimeEnvironment.getApplication(), config(broker.uri))
        val subscriber = RecordingSubscriber()
        client.subscribe(arrayListOf(MqttSubscription("orders/1", 1)), subscriber, ConnectOptions("user", "secret", 60))
        waitFor { subscriber.subscribed == listOf("orders/1") }

        broker.publish("orders/1", message("order", "42"))
        // The subscriber records type:data, so order:42 shows that both fields were parsed from
        // the JSON payload.
        waitFor { subscriber.messages == listOf("order:42") }
        client.clearClient("example")
    }

    @Test
    fun connectsWithConfigAndOptionsAndPingsFromTheMainLooper() {
        val communicator = RecordingCommunicator()
        ZMqtt.initialize(communicator)
        val client = client(config(broker.uri, "app-1", LastWillConfig("status/app-1", "gone", 1, false)))
        client.subscribed(RecordingSubscriber(), MqttSubscription("orders/1", 1), options = ConnectOptions("user", "secret", 2))

        // The client id and last will from the config, and the user, password and third
        // ConnectOptions value, must all reach the broker's connect record.
        waitFor { broker.events.contains("connect app-1 user secret 2 status/app-1 gone") }
        assertTrue(recorder.has("onConnectRequest[0, true"))
        assertTrue(recorder.has("onConnectSuccess[false]"))
        // No ping has run yet right after connecting.
        assertFalse(communicator.logs.any { it.startsWith("AlarmPingSender Running") })
        // After 2 s of wall time and 2 s of looper time, the AlarmPingSender reports a scheduled
        // ping through the communicator's log.
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { communicator.logs.contains("AlarmPingSender Scheduled ping: Success.") }
    }

    @Test
    fun subscriberV2AndMessageListenersGetTheMessage() {
        val withTopic = mutableListOf<String>()
        // Implementing MqttSubscriberV2 moves delivery to onMessageReceivedWithTopic, so the plain
        // messages list stays empty.
        val subscriber = object : RecordingSubscriber(), MqttSubscriberV2 {
            override fun onMessageReceivedWithTopic(type: String, message: String, topic: String) {
                withTopic += "$type:$message:$topic"
            }
        }
        val heard = mutableListOf<String>()
        val listener = object : ZMqttListener {
            override fun onMessageReceived(topic: String, message: MqttMessage) {
                heard += "$topic ${String(message.payload)}"
            }
        }
        // Global listeners hear the raw payload with its topic; the finally block removes this one
        // so later tests are unaffected.
        ZMqttMessageListener.addMqttListener(listener)
        try {
            client().subscribed(subscriber, MqttSubscription("orders/2", 0))
            val payload = message("order", "7")
            broker.publish("orders/2", payload)
            waitFor { withTopic == listOf("order:7:orders/2") && heard == listOf("orders/2 $payload") }
            assertTrue(subscriber.messages.isEmpty())
        } finally {
            ZMqttMessageListener.removeMqttListener(listener)
        }
    }

    @Test
    fun secondSubscriberOfAHeldTopicIsAttachedAtOnce() {
        val client = client()
        val first = RecordingSubscriber()
        client.subscribed(first, MqttSubscription("news", 0))
        val second = RecordingSubscriber()
        client.subscribe(arrayListOf(MqttSubscription("news", 0)), second, options)
        // A topic already held is attached at once: second.subscribed is filled before any looper
        // work or broker round trip.
        assertEquals(listOf("news"), second.subscribed)

        broker.publish("news", message("headline", "hi"))
        waitFor { first.messages.size == 1 && second.messages == listOf("headline:hi") }
        // Both subscribers share one broker subscription.
        assertEquals(1, broker.events.count { it == "subscribe app news" })
    }

    @Test
    fun blankTopicIsLeftOutAndPayloadThatIsNotJsonReachesNoSubscriber() {
        val subscriber = RecordingSubscriber()
        // The blank topic is left out, so only orders/3 ever reaches the broker as a subscribe.
        client().subscribed(subscriber, MqttSubscription(" ", 0), MqttSubscription("orders/3", 0))
        waitFor { broker.events.contains("subscribe app orders/3") }
        assertEquals(listOf("subscribe app orders/3"), broker.events.filter { it.startsWith("subscribe") })

        broker.publish("orders/3", "not json")
        broker.publish("orders/3", message("order", "after"))
        waitFor { subscriber.messages.isNotEmpty() }
        // The payload that is not JSON is dropped without disturbing delivery of the message after
        // it.
        assertEquals(listOf("order:after"), subscriber.messages)
    }

    @Test
    fun messageNotNewerThanTheTopicsTimestampOnlySignalsOldMessageSubscribers() {
        val client = client()
        var old = 0
        val oldMessageSubscriber = object : RecordingSubscriber(), OldMessageSubscriber {
            override fun relayOldMessage() {
                old++
            }
        }
        val subscriber = RecordingSubscriber()
        // Both subscribers hold prices with a stored timestamp of 100.
        client.subscribed(oldMessageSubscriber, MqttSubscription("prices", 0, 100))
        client.subscribed(subscriber, MqttSubscription("prices", 0, 100))

        // A message stamped 100 is not newer than 100, so only the OldMessageSubscriber is
        // signalled, once, and no subscriber records data.
        broker.publish("prices", message("price", "old", 100))
        waitFor { old == 1 }
        // A message stamped 101 is newer, so its data reaches both subscribers.
        broker.publish("prices", message("price", "new", 101))
        waitFor { subscriber.messages.isNotEmpty() }
        assertEquals(listOf("price:new"), subscriber.messages)
        assertEquals(listOf("price:new"), oldMessageSubscriber.messages)
        assertEquals(1, old)
    }

    @Test
    fun ignoreTimeStampDeliversEveryMessage() {
        val subscriber = RecordingSubscriber()
        // ignoreTimeStamp turns off the stale check, so 100 and then the older 50 are both
        // delivered, in order.
        client(config(broker.uri, ignoreTimeStamp = true)).subscribed(subscriber, MqttSubscription("prices", 0, 100))
        broker.publish("prices", message("price", "a", 100))
        broker.publish("prices", message("price", "b", 50))
        waitFor { subscriber.messages == listOf("price:a", "price:b") }
    }

    @Test
    fun diffSubscribeSubscribesAddedTopicsAndUnsubscribesDroppedOnes() {
        val client = client()
        val other = RecordingSubscriber()
        client.subscribed(other, MqttSubscription("shared", 0))
        val subscriber = RecordingSubscriber()
        // shared is already held by other, so only a and b reach the broker as new subscribes.
        client.diffSubscribe(arrayListOf(MqttSubscription("a", 0), MqttSubscription("b", 0), MqttSubscription("shared", 0)), subscriber, options)
        waitFor { client.isTopicSubscribed(subscriber, "a") && client.isTopicSubscribed(subscriber, "b") }

        // Against the held set a, b, shared: c is added, while a and shared are dropped; a is
        // unsubscribed because no one else holds it.
        client.diffSubscribe(arrayListOf(MqttSubscription("b", 0), MqttSubscription("c", 0)), subscriber, options)
        waitFor { broker.events.contains("unsubscribe app a") && client.isTopicSubscribed(subscriber, "c") }
        // The full sequence shows that shared was neither subscribed twice nor unsubscribed.
        assertEquals(
            listOf("subscribe app shared", "subscribe app a", "subscribe app b", "subscribe app c", "unsubscribe app a"),
            broker.events.filter { it.contains("subscribe") })
        // shared was dropped from this subscriber but still belongs to other.
        assertFalse(client.isTopicSubscribed(subscriber, "shared"))
        assertTrue(client.isTopicSubscribed(other, "shared"))
    }

    @Test
    fun unsubscribeDropsTopicsThatNoOtherSubscriberHolds() {
        val client = client()
        val leaving = RecordingSubscriber()
        val staying = RecordingSubscriber()
        client.subscribed(leaving, MqttSubscription("own", 0), MqttSubscription("shared", 0))
        client.subscribed(staying, MqttSubscription("shared", 0))

        // own had only leaving as a holder, so it is unsubscribed; shared stays because staying
        // still holds it.
        client.unsubscribe(leaving)
        waitFor { broker.events.contains("unsubscribe app own") }
        broker.publish("own", message("t", "1"))
        broker.publish("shared", message("t", "2"))
        waitFor { staying.messages == listOf("t:2") }
        assertTrue(leaving.messages.isEmpty())
        assertFalse(broker.events.contains("unsubscribe app shared"))
        // A later run of the queue must not send the unsubscribe of own again.
        client.subscribed(RecordingSubscriber(), MqttSubscription("after", 0))
        assertEquals(1, broker.events.count { it == "unsubscribe app own" })
    }

    @Test
    fun queriesAnswerTrueBeforeAndAfterSubscribing() {
        val client = client(config(broker.uri, "app-q"))
        val subscriber = RecordingSubscriber()
        // Before any subscribe the client is not connected and holds no topics, yet its client id
        // is already known.
        assertFalse(client.isConnected())
        assertFalse(client.hasTopicsSubscribed(subscriber))
        assertEquals("app-q", client.getClientId())

        client.subscribed(subscriber, MqttSubscription("q", 0))
        assertTrue(client.isConnected())
        assertTrue(client.hasTopicsSubscribed(subscriber))
        assertTrue(client.isTopicSubscribed(subscriber, "q"))
        assertFalse(client.isTopicSubscribed(subscriber, "other"))

        // The queries change as soon as unsubscribe returns, without waiting for the broker.
        client.unsubscribe(subscriber)
        assertFalse(client.hasTopicsSubscribed(subscriber))
        assertFalse(client.isTopicSubscribed(subscriber, "q"))
    }

    @Test
    fun publishWaitsForConnectOptionsAndSendsToEachTopicOnceSkippingBlankOnes() {
        val heard = broker.listen("out/1", "out/2")
        val client = client()
        // Published before any connect options exist; the empty topic is skipped.
        client.publish(listOf("out/1", "", "out/2"), "hello")
        // The looper is idled with no options yet, and the publish must go out only after the
        // subscribe supplies them.
        shadowOf(Looper.getMainLooper()).idle()
        client.subscribed(RecordingSubscriber(), MqttSubscription("in", 0))
        // Each listed topic receives the payload exactly once.
        waitFor { heard.size == 2 && recorder.has("onPublish[out/2]") }
        assertEquals(listOf("out/1 hello", "out/2 hello"), heard)
    }
}
