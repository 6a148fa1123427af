/*
 * Schedules MQTT keep-alive pings by posting delayed tasks to the main-thread Handler of the
 * service's context. Paho hands over its ClientComms through init, and start then schedules the
 * first ping after that connection's keep-alive interval. Later pings are posted through schedule,
 * and stop drops every pending post. When a post fires, sendScheduledPing calls checkForActivity
 * with a PingCallback that only logs the result.
 */
package com.zomato.mqtt

import android.os.Handler
import com.zomato.mqtt.init.ZMqtt
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttPingSender
import org.eclipse.paho.client.mqttv3.internal.ClientComms

class AlarmPingSender(service: MqttService) : MqttPingSender {

    companion object {
        private fun sendScheduledPing(
            sender: AlarmPingSender
        ) {
            ZMqtt.zLog("AlarmPingSender", "Running Scheduled ping at ${System.currentTimeMillis()}")
            // If init was never called or was given null, no ping is sent and the null token is
            // logged as a failure.
            val token: IMqttToken? = sender.clientComms?.checkForActivity(PingCallback())
            if(token == null) ZMqtt.zLog("AlarmPingSender", "Ping request failed. null token returned by client comms.")
        }
    }

    // Connection the pings are sent through
    private var clientComms: ClientComms? = null

    /**
     * Pings are posted to the main looper of service.context, so they run on that thread.
     */
    private val handler: Handler = Handler(service.context.mainLooper)

    override fun init(comms: ClientComms?) {
        clientComms = comms
    }

    override fun start() {
        clientComms?.let {
            schedule(it.keepAlive)
        }
    }

    override fun stop() {
        handler.removeCallbacksAndMessages(null)
    }

    override fun schedule(delayInMilliseconds: Long) {
        ZMqtt.zLog("AlarmPingSender", "Schedule ping at ${System.currentTimeMillis() + delayInMilliseconds}")
        // Each call adds another post without removing earlier ones, so several pings can be
        // pending at once until stop clears them.
        handler.postDelayed({ sendScheduledPing(this) }, delayInMilliseconds)
    }

    class PingCallback : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            ZMqtt.zLog("AlarmPingSender", "Scheduled ping: Success.")
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            ZMqtt.zLog("AlarmPingSender", "Scheduled ping: Failure.", exception)
        }
    }
}
