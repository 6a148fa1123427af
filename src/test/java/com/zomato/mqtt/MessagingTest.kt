package com.zomato.mqtt

import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val broker = TestBroker()

    @After
    fun stopBroker() = broker.stop()

    @Test
    fun subscriberGetsTypeAndDataOfJsonMessage() {
        moveProcess(Lifecycle.Event.ON_RESUME)
        val received = mutableListOf<String>()
        val subscribed = mutableListOf<String>()
        val subscriber = object : MqttSubscriber {
            override fun onMessageReceived(type: String, message: String) {
                received += "$type:$message"
            }

            override fun onTopicSubscribed(topic: Array<String>) {
                subscribed += topic
            }
        }
        val client = ZMqttClient(RuntimeEnvironment.getApplication(), config(broker.uri))
        client.subscribe(arrayListOf(MqttSubscription("orders/1", 1)), subscriber, ConnectOptions("user", "secret", 60))
        waitFor { subscribed.isNotEmpty() }

        val timestamp = System.currentTimeMillis() / 1000 + 1
        broker.publish("orders/1", """{"type":"order","data":"42","timestamp":$timestamp,"id":"m1"}""")
        waitFor { received.isNotEmpty() }
        assertEquals(listOf("order:42"), received)
        client.clearClient("test")
    }
}
