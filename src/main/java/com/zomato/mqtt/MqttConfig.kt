/*
 * Supplies connection settings: server URI, client id, optional last will and flags.
 */
package com.zomato.mqtt

interface MqttConfig {
    fun getServerUri(): String
    fun getClientId(): String
    fun getLastWill(): LastWillConfig?
    fun isDebugEnabled(): Boolean
    fun ignoreTimeStamp(): Boolean
}
