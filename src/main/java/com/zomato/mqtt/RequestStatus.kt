/*
 * The states that an MqttRequest in the request queue can hold.
 */
package com.zomato.mqtt

enum class RequestStatus {
    QUEUED, PROCESSING, INVALIDATED
}
