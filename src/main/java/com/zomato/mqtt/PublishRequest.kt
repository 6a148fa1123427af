/*
 * Queued request to publish a message on a topic. Its status starts as QUEUED, setStatus changes
 * it and resetStatus returns it to QUEUED. Its type is always PUBLISH.
 */
package com.zomato.mqtt

class PublishRequest(val topic: String, val message: String): MqttRequest {

    private var status: RequestStatus = RequestStatus.QUEUED
    private val type: RequestType = RequestType.PUBLISH

    override fun getStatus(): RequestStatus {
        return status
    }

    override fun setStatus(status: RequestStatus) {
        this.status = status
    }

    override fun resetStatus() {
        status = RequestStatus.QUEUED
    }

    override fun getType(): RequestType {
        return type
    }
}
