/*
 * Extends MqttSubscriber with a message callback that also receives the topic.
 */
package com.zomato.mqtt

interface MqttSubscriberV2: MqttSubscriber {
    fun onMessageReceivedWithTopic(type: String, message: String, topic: String)
}
