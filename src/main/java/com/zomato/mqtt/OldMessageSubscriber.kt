/*
 * Adds a signal without data for messages that have gone stale.
 */
package com.zomato.mqtt

/**
 * A subscriber that is told, without the data, when a message not newer than the topic's stored
 * timestamp arrives.
 */
interface OldMessageSubscriber : MqttSubscriber {
    fun relayOldMessage()
}
