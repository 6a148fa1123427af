/*
 * Receives relayed messages; the topic-subscribed and foreground callbacks default to doing
 * nothing.
 */
package com.zomato.mqtt

interface MqttSubscriber {
    fun onMessageReceived(type: String, message: String)

    fun onTopicSubscribed(topic: Array<String>) {
    }

    fun onBackgroundToForeground(timeLeftToReachThreshold: Long) {
    }
}
