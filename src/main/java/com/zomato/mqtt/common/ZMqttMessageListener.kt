package com.zomato.mqtt.common

import java.util.concurrent.CopyOnWriteArrayList

import org.eclipse.paho.client.mqttv3.MqttMessage

object ZMqttMessageListener {

    /**
     * Copy-on-write lets listeners register or unregister while a dispatch iterates its snapshot.
     */
    private val list = CopyOnWriteArrayList<ZMqttListener>()

    fun onMessageReceived(topic: String, message: MqttMessage) {
        for (listener in list) {
            listener.onMessageReceived(topic, message)
        }
    }

    /**
     * A null listener is ignored and yields null rather than false; a listener added twice is
     * notified twice.
     */
    fun addMqttListener(mqttListener: ZMqttListener?): Boolean? =
        mqttListener?.let { list.add(it) }

    fun removeMqttListener(mqttListener: ZMqttListener?): Boolean? =
        mqttListener?.let { list.remove(it) }
}
