/*
 * Queued request to subscribe one subscriber to a list of topic subscriptions. Its status starts
 * as QUEUED, setStatus changes it and resetStatus returns it to QUEUED. Its type is always
 * SUBSCRIBE.
 */
package com.zomato.mqtt

class SubscribeRequest(val subscriptions: ArrayList<MqttSubscription>,
                       val subscriber: MqttSubscriber): MqttRequest {

    private var status: RequestStatus = RequestStatus.QUEUED
    private val type: RequestType = RequestType.SUBSCRIBE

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
