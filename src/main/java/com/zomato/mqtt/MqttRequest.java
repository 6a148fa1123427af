/*
 * Lets the request queue track and reset requests of any kind through a single status interface.
 */
package com.zomato.mqtt;

/**
 * An entry of ZMqttClient's request queue. Kotlin reads getStatus/setStatus as the property status.
 */
public interface MqttRequest {
    RequestStatus getStatus();

    void setStatus(RequestStatus status);

    RequestType getType();

    void resetStatus();
}
