package com.zomato.mqtt

import java.io.Serializable

class MqttSubscriptionData : Serializable {

    override fun toString(): String {
        return "MqttSubscriptionData(topic=null, qos=0)"
    }

    // No hash is defined for this type; calling it always fails.
    override fun hashCode(): Int {
        throw NullPointerException()
    }

    /**
     * Any two instances are equal; there are no fields to compare.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o)
            return true
        if (o !is MqttSubscriptionData)
            return false
        return true
    }
}
