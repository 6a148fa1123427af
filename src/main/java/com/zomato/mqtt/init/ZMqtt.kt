/*
 * Holds the host-supplied communicator used for logging, exception reporting and perf traces; the
 * helpers return null while none is set.
 */
package com.zomato.mqtt.init

object ZMqtt {

    var communicator: ZMqttGlobalCommunicator? = null

    fun initialize(communicator: ZMqttGlobalCommunicator?) {
        this.communicator = communicator
    }

    /**
     * Unlike initialize, a null argument keeps any existing communicator and returns false.
     */
    fun initializeForLibrary(communicator: ZMqttGlobalCommunicator?): Boolean {
        return if (communicator == null) {
            return false
        } else {
            this.communicator = communicator
            return true
        }
    }

    fun zLog(tag: String, message: String? = null, exception: Throwable? = null): Unit? {
        return communicator?.let { it.zLog(tag, message, exception) }
    }

    fun recordException(e: Throwable): Unit? {
        return communicator?.let { it.recordException(e) }
    }
}
