/*
 * Holds the MQTT username, keep-alive interval and password, which is kept as a char array.
 */
package com.zomato.mqtt

class ConnectOptions(val username: String, password: String, val keepAliveInterval: Int) {
    val password: CharArray = password.toCharArray()
}
