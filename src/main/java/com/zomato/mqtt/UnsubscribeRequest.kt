/*
 * Queued request to unsubscribe from a list of topics. Its status starts as QUEUED, setStatus
 * changes it and resetStatus returns it to QUEUED. Its type is always UNSUBSCRIBE.
 */
package com.zomato.mqtt

class UnsubscribeRequest(val topics: ArrayList<String>): MqttRequest {

    private var status: RequestStatus = RequestStatus.QUEUED
    private val type: RequestType = RequestType.UNSUBSCRIBE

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
