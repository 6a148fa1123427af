/*
 * The kinds of queued request, as MqttRequest.getType reports them.
 */
package com.zomato.mqtt

enum class RequestType {
    SUBSCRIBE, UNSUBSCRIBE, PUBLISH
}
