/*
 * Keeps per-topic subscription bookkeeping in plain maps without locking. topicTimestamps maps
 * each topic to a QoS and latest timestamp and is filled through topicDetails. topicSubscribers
 * maps each topic to weak references to its subscribers, and subscriberTopics maps each weakly
 * held subscriber back to its topics. addSubscription only links subscribers to topics already in
 * the timestamp map. removeSubscriptions unlinks both directions and returns topics left without
 * subscribers.
 */
package com.zomato.mqtt

import java.lang.ref.WeakReference
import java.util.WeakHashMap

class SubscriptionStore {
    private val topicTimestamps: Lazy<HashMap<String, Pair<Int, Long>>> = lazy { createTimestampMap() }
    /**
     * Returns the live map, not a copy, so writes through it change the store.
     */
    val topicDetails: HashMap<String, Pair<Int, Long>>
        get() = topicTimestamps.value
    val topicSubscribers: HashMap<String, HashSet<WeakReference<MqttSubscriber>>> by lazy { createTopicSubscribersMap() }
    /**
     * WeakHashMap drops a subscriber's entry once nothing else holds that subscriber strongly.
     */
    val subscriberTopics: WeakHashMap<MqttSubscriber, HashSet<String>> by lazy { createSubscriberTopicsMap() }
    /**
     * Each subscriber's foreground threshold in milliseconds.
     */
    val foregroundThresholds: HashMap<MqttSubscriber, Long> by lazy { createForegroundThresholdsMap() }

    companion object {
        private fun createSubscriberTopicsMap(): WeakHashMap<MqttSubscriber, HashSet<String>> {
            return WeakHashMap()
        }

        private fun createTopicSubscribersMap(): HashMap<String, HashSet<WeakReference<MqttSubscriber>>> {
            return HashMap()
        }

        private fun createTimestampMap(): HashMap<String, Pair<Int, Long>> {
            return HashMap()
        }

        private fun createForegroundThresholdsMap(): HashMap<MqttSubscriber, Long> {
            return HashMap()
        }

    }

    fun getTopicsForSubscriber(subscriber: MqttSubscriber): Set<String> {
        return subscriberTopics[subscriber] ?: emptySet()
    }

    /**
     * Throws unless the topic is already in topicDetails. Repeat calls add nothing, because the
     * sets ignore duplicates and subscribers are matched by equals.
     */
    fun addSubscription(subscriber: MqttSubscriber, topic: String) {
        if(topicTimestamps.value.containsKey(topic)) {
            subscriberTopics.getOrPut(subscriber) { HashSet() }.add(topic)
            val subscribers = topicSubscribers.getOrPut(topic) { HashSet() }
            if (subscribers.none { it.get() == subscriber }) subscribers.add(WeakReference(subscriber))
        } else {
            throw IllegalStateException("Topic not subscribed already")
        }
    }

    fun removeSubscriptions(
        subscriber: MqttSubscriber,
        topicsToUnsubscribe: List<String>
    ): ArrayList<String> {
        val topicsToRemoveFromMqttServer = ArrayList<String>()

        // Example: S holds topics a and b, and T holds a. Removing S from [a, b] keeps a for T,
        // drops b from both topic maps and returns [b], then removes S itself.
        topicsToUnsubscribe.forEach { topic ->
            subscriberTopics[subscriber]?.remove(topic)

            val iterator = topicSubscribers[topic]?.iterator()
            while (iterator?.hasNext() == true) {
                // Only the first reference to the subscriber is removed for each topic.
                if(iterator.next().get() == subscriber) {iterator.remove()
                    break
                }
            }

            // Once no subscriber is left for a topic, drop it and return it for unsubscribing from the server
            if(topicSubscribers[topic]?.size == 0)  {
                topicSubscribers.remove(topic)
                topicTimestamps.value.remove(topic)
                topicsToRemoveFromMqttServer.add(topic)
            }
        }

        if(subscriberTopics[subscriber]?.size == 0) {
            subscriberTopics.remove(subscriber)
        }

        return topicsToRemoveFromMqttServer
    }

    /**
     * Returns whether the timestamp advanced and the previously stored one. Example: stored (1,
     * 100) with new 150 stores (1, 150) and returns (true, 100). New 90 or 100 returns (false,
     * 100). An unknown topic returns (false, new) and stores nothing.
     */
    fun updateTimestamp(topic: String, newTimestamp: Long): Pair<Boolean, Long> {
        val oldPair = topicTimestamps.value[topic]
        if(oldPair != null) {
            if(newTimestamp > oldPair.second) {
                topicTimestamps.value[topic] = Pair(oldPair.first, newTimestamp)
                return Pair(true, oldPair.second)
            }
            return Pair(false, oldPair.second)
        }
        return Pair(false, newTimestamp)
    }

    /**
     * Emits one line per entry of each map; subscriber sets print as WeakReference objects.
     */
    fun dumpState(log: (String) -> Unit) {
        topicTimestamps.value.forEach { (topic, value) ->
            log("topic: $topic qos: ${value.first} timestamp: ${value.second}")
        }

        topicSubscribers.forEach { (topic, value) ->
            log("subscribers for topic $topic: $value")
        }

        subscriberTopics.forEach { (subscriber, value) ->
            log("topics for subscriber $subscriber: $value")
        }
    }
}
