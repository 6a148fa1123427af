/*
 * Names the four kinds of app call that a tracker can be told about, with diff-subscribe kept
 * apart from subscribe.
 */
package com.zomato.mqtt

/**
 * The call an app made, as reported to MqttTracker.onRequestReceived.
 */
enum class ExternalRequestType {
    SUBSCRIBE, DIFFSUBSCRIBE, UNSUBSCRIBE, PUBLISH
}
