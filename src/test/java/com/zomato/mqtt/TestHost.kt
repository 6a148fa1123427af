package com.zomato.mqtt

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.io.File
import java.net.ServerSocket
import java.util.Properties
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.robolectric.Shadows.shadowOf

/**
 * The host's part in the tests: an in-process Moquette broker with TLS on 127.0.0.1, whose keystore
 * is also the client's trust store, and the process lifecycle that an app's activities move.
 */
class TestBroker {
    private val keystore = File(TestBroker::class.java.getResource("/broker.p12")!!.toURI()).path
    val port = freePort()
    val sslPort = freePort()
    val uri = "ssl://127.0.0.1:$sslPort"
    private var server: Server? = null

    init {
        System.setProperty("javax.net.ssl.trustStore", keystore)
        System.setProperty("javax.net.ssl.trustStorePassword", "password")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        start()
    }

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
        server = Server().apply { startServer(MemoryConfig(properties)) }
    }

    fun stop() {
        server?.stopServer()
        server = null
    }

    /** Publishes through a plain Paho client, the other party of the tests. */
    fun publish(topic: String, payload: String) =
        MqttClient("tcp://127.0.0.1:$port", "peer-${System.nanoTime()}", MemoryPersistence()).run {
            connect()
            publish(topic, payload.toByteArray(), 1, false)
            disconnect()
            close()
        }

    private fun freePort() = ServerSocket(0).use { it.localPort }
}

fun moveProcess(event: Lifecycle.Event) =
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)

/** Runs the main looper until the condition holds, for ten seconds at most. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun config(uri: String, clientId: String = "app-${System.nanoTime()}") = object : MqttConfig {
    override fun getServerUri() = uri
    override fun getClientId() = clientId
    override fun getLastWill(): LastWillConfig? = null
    override fun isDebugEnabled() = true
    override fun ignoreTimeStamp() = false
}
