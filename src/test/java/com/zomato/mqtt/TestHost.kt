/*
 * Provides the shared fixtures of the MQTT tests: an in-process Moquette broker that takes TLS
 * connections from the client under test and plain TCP connections from Paho peers, and records
 * every connect, subscribe, unsubscribe and disconnect it sees. Tests publish or listen through
 * short-lived Paho clients and drive the process lifecycle. They poll the Robolectric main looper
 * with waitFor until an expected effect shows up. Builders for configs and JSON messages, and
 * recorders for subscriber, tracker and communicator calls, let assertions compare plain string
 * lists.
 */
package com.zomato.mqtt

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.zomato.mqtt.init.ZMqttGlobalCommunicator
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptConnectMessage
import io.moquette.interception.messages.InterceptDisconnectMessage
import io.moquette.interception.messages.InterceptSubscribeMessage
import io.moquette.interception.messages.InterceptUnsubscribeMessage
import java.io.File
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.robolectric.Shadows.shadowOf

/**
 * The broker of the tests: in-process Moquette with TLS on 127.0.0.1, whose keystore is also the
 * client's trust store, and a plain TCP port for the Paho peer.
 */
class TestBroker {
    /**
     * The `!!` makes construction fail at once if broker.p12 is missing from the test resources.
     */
    private val keystore = File(TestBroker::class.java.getResource("/broker.p12")!!.toURI()).path
    /**
     * Both ports are chosen once, at construction, so a broker restarted with stop and start
     * listens where existing clients already point.
     */
    val port = freePort()
    val sslPort = freePort()
    /**
     * The client under test gets the TLS port, while the Paho peers in publish and listen use the
     * plain port.
     */
    val uri = "ssl://127.0.0.1:$sslPort"
    private var server: Server? = null

    /** What the broker saw: connects, subscribes and unsubscribes of the clients. */
    val events = CopyOnWriteArrayList<String>()

    /**
     * These trust-store properties are JVM-wide and are set before the first start, so anything in
     * the test process that uses the default trust store accepts the broker's certificate.
     */
    init {
        System.setProperty("javax.net.ssl.trustStore", keystore)
        System.setProperty("javax.net.ssl.trustStorePassword", "password")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        start()
    }

    /**
     * Every call builds a fresh Server with the same ports and a new recorder that appends to the
     * same events list, so events keep accumulating across restarts.
     */
    fun start() {
        val properties = Properties().apply {
            put("host", "127.0.0.1")
            put("port", "$port")
            put("ssl_port", "$sslPort")
            put("jks_path", keystore)
            put("key_store_type", "pkcs12")
            put("key_store_password", "password")
            put("key_manager_password", "password")
            put("websocket_port", "disabled")
            put("allow_anonymous", "true")
            put("persistence_enabled", "false")
            put("telemetry_enabled", "false")
        }
        val recorder = object : AbstractInterceptHandler() {
            override fun getID() = "events"
            override fun onConnect(message: InterceptConnectMessage) {
                // Null password or will bytes print as "null", so a client "app" without
                // credentials or will yields a line starting "connect app null null".
                events += message.run {
                    "connect $clientID $username ${password?.let { String(it) }} $keepAlive $willTopic ${willMessage?.let { String(it) }}"
                }
            }
            override fun onSubscribe(message: InterceptSubscribeMessage) {
                events += "subscribe ${message.clientID} ${message.topicFilter}"
            }
            override fun onDisconnect(message: InterceptDisconnectMessage) {
                events += "disconnect ${message.clientID}"
            }
            override fun onUnsubscribe(message: InterceptUnsubscribeMessage) {
                events += "unsubscribe ${message.clientID} ${message.topicFilter}"
            }
            // Session loop errors are swallowed, so they never appear in events.
            override fun onSessionLoopError(error: Throwable) {}
        }
        server = Server().apply { startServer(MemoryConfig(properties), listOf(recorder)) }
    }

    fun stop() {
        // Clearing server makes a second stop a no-op.
        server?.stopServer()
        server = null
    }

    /** Publishes through a plain Paho client, the other party of the tests. */
    fun publish(topic: String, payload: String) =
        MqttClient("tcp://127.0.0.1:$port", "peer-${System.nanoTime()}", MemoryPersistence()).run {
            // The nanoTime suffix keeps peer client ids unique, so peers don't take over one
            // another's sessions.
            connect()
            // The publish uses QoS 1 and is not retained, and it completes before disconnect, so
            // the broker has the message before this function returns.
            publish(topic, payload.toByteArray(), 1, false)
            disconnect()
            close()
        }

    /** Subscribes a plain Paho client to the topics; it records each message as "topic payload". */
    fun listen(vararg topics: String): List<String> {
        // Paho fills this list from its own callback thread, hence a thread-safe list; the
        // listener is never disconnected and stays subscribed for the rest of the test.
        val received = CopyOnWriteArrayList<String>()
        MqttClient("tcp://127.0.0.1:$port", "listener-${System.nanoTime()}", MemoryPersistence()).run {
            setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {}
                override fun messageArrived(topic: String, message: MqttMessage) {
                    received += "$topic ${String(message.payload)}"
                }
                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            connect()
            // Every topic is subscribed at QoS 1, one array entry per topic.
            subscribe(topics, IntArray(topics.size) { 1 })
        }
        return received
    }

    /**
     * Port 0 makes the OS pick a free port; `use` closes the socket so the broker can bind it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
}

/** Moves the process lifecycle, as an app's activities would. */
fun moveProcess(event: Lifecycle.Event) =
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)

/** Runs the main looper until the condition holds, for ten seconds at most. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Each round first runs the tasks queued on the main looper, so main-thread callbacks
        // happen before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is still checked once after the deadline passes; only then does check
        // throw IllegalStateException("timed out").
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun config(uri: String, clientId: String = "app", lastWill: LastWillConfig? = null, ignoreTimeStamp: Boolean = false) =
    object : MqttConfig {
        override fun getServerUri() = uri
        override fun getClientId() = clientId
        override fun getLastWill() = lastWill
        override fun isDebugEnabled() = true
        override fun ignoreTimeStamp() = ignoreTimeStamp
    }

/**
 * The default timestamp is the current time in seconds plus one, and the id is derived from it.
 * With timestamp 1000, for example, the id is "m1000", so two default messages built in the same
 * second share an id.
 */
fun message(type: String, data: String, timestamp: Long = System.currentTimeMillis() / 1000 + 1) =
    """{"type":"$type","data":"$data","timestamp":$timestamp,"id":"m$timestamp"}"""

/**
 * Open so a test can override a callback; messages are stored as "type:message".
 */
open class RecordingSubscriber : MqttSubscriber {
    val messages = CopyOnWriteArrayList<String>()
    val subscribed = CopyOnWriteArrayList<String>()
    override fun onMessageReceived(type: String, message: String) {
        messages += "$type:$message"
    }
    override fun onTopicSubscribed(topic: Array<String>) {
        subscribed += topic
    }
}

/** A tracker that records each call as its name and arguments. */
class RecordingTracker {
    val calls = CopyOnWriteArrayList<String>()
    /**
     * Every interface method is recorded and returns null. args is null for methods without
     * parameters, hence orEmpty, so track(1, "a") becomes "track[1, a]".
     */
    val tracker = Proxy.newProxyInstance(MqttTracker::class.java.classLoader, arrayOf(MqttTracker::class.java)) { _, method, args ->
        calls += "${method.name}${args.orEmpty().toList()}"
        null
    } as MqttTracker

    /**
     * The match is by prefix, so passing only a method name matches a call with any arguments.
     */
    fun has(call: String) = calls.any { it.startsWith(call) }
}

class RecordingCommunicator(private val connectivityV2: Boolean = false) : ZMqttGlobalCommunicator {
    val logs = CopyOnWriteArrayList<String>()
    val traces = CopyOnWriteArrayList<String>()
    val exceptions = CopyOnWriteArrayList<Throwable>()
    /**
     * Only tag and message are kept; the exception argument is dropped.
     */
    override fun zLog(tag: String, message: String?, exception: Throwable?) {
        logs += "$tag $message"
    }
    override fun startFirebasePerfTrace(traceType: String) {
        traces += "start $traceType"
    }
    override fun stopFirebasePerfTrace(traceType: String, attributeMap: HashMap<String, String>?) {
        traces += "stop $traceType"
    }
    override fun recordException(e: Throwable) {
        exceptions += e
    }
    override fun shouldEnableMqttAndroidClientConnectivityV2() = connectivityV2
}
