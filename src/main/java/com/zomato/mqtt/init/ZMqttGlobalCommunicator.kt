/*
 * Host-side hooks the library calls for logging, perf traces and exception reporting; debug events
 * default to a no-op and both optimisation flags default to false.
 */
package com.zomato.mqtt.init

interface ZMqttGlobalCommunicator {
    fun zLog(tag: String, message: String?, exception: Throwable?)

    fun startFirebasePerfTrace(traceType: String)

    fun stopFirebasePerfTrace(traceType: String, attributeMap: HashMap<String, String>? = null)

    fun recordException(e: Throwable)

    fun recordDebugEvent(ename: String, map: HashMap<String, String>) {}

    fun shouldEnableMQTTOptimisation(): Boolean = false

    fun shouldEnableMqttAndroidClientConnectivityV2(): Boolean = false
}
