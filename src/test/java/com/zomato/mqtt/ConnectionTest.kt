/*
 * Runs a ZMqttClient against a local TestBroker under Robolectric. The tests drive process
 * lifecycle events and the main looper clock to check background disconnect, foreground reconnect,
 * back-off retries, clearing the client, and network callbacks. A RecordingTracker records tracker
 * calls as strings, and the tests wait on those, on broker events and on subscriber records.
 * Delayed work on the main looper runs only when the test advances it with idleFor.
 */
package com.zomato.mqtt

import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.zomato.mqtt.init.ZMqtt
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.android.service.MqttNetworkCallback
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
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val broker = TestBroker()
    private val recorder = RecordingTracker()
    /**
     * Lifecycle event names, in the order the client reported them.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val lifeCycleTracker = object : ZMQTTLifeCycleTracker {
        override fun trackEvent(ename: String) {
            events += ename
        }
    }
    private val subscriber = object : RecordingSubscriber() {
        // Each value passed on return to the foreground: the time left before the subscription's
        // threshold is reached.
        val foreground = CopyOnWriteArrayList<Long>()
        override fun onBackgroundToForeground(timeLeftToReachThreshold: Long) {
            foreground += timeLeftToReachThreshold
        }
    }
    private lateinit var client: ZMqttClient

    @Before
    fun resumeAndCreateClient() {
        // Every test starts with the process resumed, so a later ON_STOP is a real move to the
        // background.
        moveProcess(Lifecycle.Event.ON_RESUME)
        client = ZMqttClient(RuntimeEnvironment.getApplication(), config(broker.uri), recorder.tracker)
    }

    @After
    fun stop() {
        // The client is cleared and its queued main-looper work run before the global communicator
        // is reset and the broker stopped, so no connection or communicator carries into the next
        // test.
        client.clearClient("test")
        idleFor(0)
        ZMqtt.initialize(null)
        broker.stop()
    }

    private fun subscribed(threshold: Long? = null) {
        client.subscribe(arrayListOf(MqttSubscription("orders", 0)), subscriber, ConnectOptions("u", "p", 60), threshold, lifeCycleTracker)
        // Returns only once the subscriber's subscribed callback has fired.
        waitFor { subscriber.subscribed.isNotEmpty() }
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun received(data: String) {
        // Waits until the client counts the topic as subscribed, so the publish is not sent before
        // the broker holds the subscription.
        waitFor { client.isTopicSubscribed(subscriber, "orders") }
        broker.publish("orders", message("order", data))
        waitFor { subscriber.messages.contains("order:$data") }
    }

    private val network get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

    /**
     * Counts tracker calls by name prefix, so onConnectFail matches every call of that name
     * whatever its arguments.
     */
    private fun count(call: String) = recorder.calls.count { it.startsWith(call) }

    @Test
    fun backgroundDisconnectsAfterFiveSecondsAndForegroundReconnects() {
        subscribed(threshold = 60_000)
        val before = System.currentTimeMillis()
        // The disconnect is due five seconds after ON_STOP: the client is still connected at 4.9
        // s, and 100 ms more starts the disconnect.
        moveProcess(Lifecycle.Event.ON_STOP)
        idleFor(4_900)
        assertTrue(client.isConnected())
        idleFor(100)
        waitFor { recorder.has("onDisconnectSuccess") }
        assertFalse(client.isConnected())

        moveProcess(Lifecycle.Event.ON_RESUME)
        val inBackground = System.currentTimeMillis() - before
        assertEquals(listOf("MQTT_PROCESS_STOPPED", "MQTT_PROCESS_RESUMED"), events)
        // With a threshold of 60000 ms, the time left must lie between 60000 minus the wall time
        // spent since subscribing and 60000.
        assertTrue(subscriber.foreground.single() in 60_000 - inBackground..60_000)
        received("again")
        assertTrue(client.isConnected())
    }

    @Test
    fun foregroundWithinFiveSecondsCancelsTheDisconnect() {
        subscribed(threshold = 1)
        moveProcess(Lifecycle.Event.ON_STOP)
        idleFor(3_000)
        Thread.sleep(5)
        // Resuming at 3 s cancels the pending disconnect, so 10 s more of looper time leaves the
        // client connected.
        moveProcess(Lifecycle.Event.ON_RESUME)
        idleFor(10_000)
        assertTrue(client.isConnected())
        assertFalse(recorder.has("onDisconnectSuccess"))
        // The 1 ms threshold has passed after the 5 ms sleep, so the time left is reported as 0.
        assertEquals(listOf(0L), subscriber.foreground)
    }

    @Test
    fun lostConnectionIsRetriedWithGrowingBackOffAndSubscriptionsComeBack() {
        subscribed()
        broker.stop()
        // The first failed reconnect follows the loss, and it is counted before the back-off
        // starts.
        waitFor { recorder.has("onDisconnect[") && count("onConnectFail") == 1 }
        for (attempt in 1..13) {
            // Each retry waits 5 s times the attempt number, capped at 60 s: attempt 1 waits 5 s,
            // attempt 11 waits 55 s, and attempts 12 and 13 wait 60 s.
            val delay = minOf(5_000L * attempt, 60_000)
            // 100 ms before the delay ends, no new attempt has been made; the next 5.2 s must
            // bring it.
            idleFor(delay - 100)
            assertEquals(attempt, count("onConnectFail"))
            idleFor(5_200)
            waitFor { count("onConnectFail") == attempt + 1 }
        }
        broker.start()
        // 65 s covers the capped 60 s delay, and the second onConnectSuccess is the reconnect.
        idleFor(65_000)
        waitFor { count("onConnectSuccess") == 2 }
        received("back")

        // The 14 failures so far become 15 with this loss, and the 16th comes within 10 s, so the
        // back-off started over after the success.
        broker.stop()
        waitFor { count("onConnectFail") == 15 }
        idleFor(10_000)
        waitFor { count("onConnectFail") == 16 }
    }

    @Test
    fun clearedClientDisconnectsAndIgnoresTheLifecycle() {
        subscribed()
        // clearClient is tracked with its reason before the broker has seen the disconnect.
        client.clearClient("logout")
        assertTrue(recorder.has("clearClient[logout]"))
        waitFor { broker.events.contains("disconnect app") }
        moveProcess(Lifecycle.Event.ON_STOP)
        moveProcess(Lifecycle.Event.ON_RESUME)
        idleFor(10_000)
        // Wall-clock time is advanced as well as looper time, and still no reconnect, lifecycle
        // event or second connect follows the clear.
        Thread.sleep(1_000)
        idleFor(10_000)
        assertFalse(client.isConnected())
        assertEquals(1, broker.events.count { it.startsWith("connect app") })
        assertTrue(events.isEmpty())
    }

    @Test
    fun networkMonitorRunsTheQueueWhenTheNetworkComesBack() {
        subscribed()
        broker.stop()
        waitFor { count("onConnectFail") == 1 }
        broker.start()
        // Fires every registered platform network callback as if the network had come back, which
        // makes the client reconnect and run its queue.
        shadowOf(network).networkCallbacks.forEach { it.onAvailable(network.activeNetwork!!) }
        waitFor { count("onConnectSuccess") == 2 }
        received("online")

        moveProcess(Lifecycle.Event.ON_STOP)
        // Moving to the background unregisters all of the platform network callbacks.
        assertTrue(shadowOf(network).networkCallbacks.isEmpty())
    }

    @Test
    fun clientLayerWatchesTheNetworkWhenTheCommunicatorAsks() {
        // Connectivity V2 makes MqttService register an MqttNetworkCallback, and exactly one is
        // expected.
        ZMqtt.initialize(RecordingCommunicator(connectivityV2 = true))
        subscribed()
        val callback = shadowOf(network).networkCallbacks.filterIsInstance<MqttNetworkCallback>().single()
        // onLost reports each live connection as lost with the message Android offline, which the
        // tracker records.
        callback.onLost(network.activeNetwork!!)
        waitFor { recorder.has("onDisconnect[Android offline]") }

        broker.stop()
        waitFor { count("onConnectFail") == 1 }
        broker.start()
        callback.onAvailable(network.activeNetwork!!)
        waitFor { count("onConnectSuccess") == 2 }
        received("online")
        // The reconnect trace must reach the platform log under the MqttService tag.
        assertTrue(ShadowLog.getLogsForTag("MqttService").any { it.msg == "Online,reconnect." })
    }

    @Test
    fun requestsAreTracedToTheCommunicator() {
        val communicator = RecordingCommunicator()
        ZMqtt.initialize(communicator)
        subscribed()
        client.publish(listOf("orders"), message("order", "1"))
        client.unsubscribe(subscriber)
        waitFor { broker.events.contains("unsubscribe app orders") }
        moveProcess(Lifecycle.Event.ON_STOP)
        idleFor(5_000)
        waitFor { recorder.has("onDisconnectSuccess") }
        // Each request type, including the disconnect caused by moving to the background, must
        // open and close a trace with the communicator.
        for (trace in listOf("CONNECT_REQUEST", "SUBSCRIBE_REQUEST", "PUBLISH_REQUEST", "UNSUBSCRIBE_REQUEST", "DISCONNECT_REQUEST")) {
            assertTrue(trace, communicator.traces.containsAll(listOf("start $trace", "stop $trace")))
        }
    }
}
