/*
 * Receives named lifecycle events; the constants name the process resumed and stopped events.
 */
package com.zomato.mqtt

interface ZMQTTLifeCycleTracker {
    fun trackEvent(ename: String)

    companion object {
        const val ENAME_PROCESS_RESUMED = "MQTT_PROCESS_RESUMED"
        const val ENAME_PROCESS_STOPPED = "MQTT_PROCESS_STOPPED"
    }
}
