/*
 * Checks that a lost network is reported only for connections that are neither connecting nor
 * disconnected. The test collects connectionLost broadcasts through LocalBroadcastManager, marks
 * three connections on one MqttService, triggers onLost and compares the reported handles.
 */
package org.eclipse.paho.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MqttNetworkCallbackTest {
    @Test
    fun lostNetworkIsReportedToConnectionsNeitherConnectingNorDisconnected() {
        val context = RuntimeEnvironment.getApplication()
        val lost = mutableListOf<String>()
        // Only broadcasts whose action extra is connectionLost are kept, recorded by their handle
        // extra.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra("action") == "connectionLost") lost += intent.getStringExtra("handle")!!
            }
        }, IntentFilter(MqttAndroidClient.CALLBACK))
        val host = MqttService(context)
        // All three connections share one URI and differ only by client id, which appears in the
        // expected handle.
        host.connections.getValue(host.handle("ssl://127.0.0.1:1", "connecting")).apply { connecting = true; disconnected = false }
        host.connections.getValue(host.handle("ssl://127.0.0.1:1", "disconnected")).apply { disconnected = true }
        host.connections.getValue(host.handle("ssl://127.0.0.1:1", "connected")).apply { disconnected = false }

        MqttNetworkCallback(host).onLost(context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!)
        // LocalBroadcastManager delivers asynchronously through the main looper, so it must be
        // idled before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // The connecting and the disconnected connections must produce no broadcast.
        assertEquals(listOf("ssl://127.0.0.1:1:connected"), lost)
        host.shutdown()
    }
}
