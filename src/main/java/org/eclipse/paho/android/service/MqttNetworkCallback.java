/*
 * Turns platform network changes into reconnect attempts and lost-connection reports on the
 * connections of one MqttService, which registers this callback only when the communicator enables
 * it.
 */
package org.eclipse.paho.android.service;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Reconnects when the network becomes available and reports lost connections when it goes away.
 */
public final class MqttNetworkCallback extends ConnectivityManager.NetworkCallback {

  public final MqttService service;


  public MqttNetworkCallback(MqttService service) {
    this.service = service;
  }

  /**
   * This can fire for each network that becomes available, so reconnect() may run repeatedly.
   */
  @Override
  public final void onAvailable(Network network) {
    super.onAvailable(network);

    service.trace("debug", "MqttService", "Online,reconnect.");
    service.reconnect();
  }

  @Override
  public final void onLost(Network network) {
    super.onLost(network);

    for (MqttConnection connection : service.connections.values()) {
      // Connections that are connecting or disconnected are skipped, so only the rest receive the
      // lost-connection report.
      if (!connection.connecting && !connection.disconnected) {
        // The loss goes through connectionLost, so clients hear it as a broadcast whose exception
        // carries this message.
        connection.connectionLost(new Exception("Android offline"));
      }
    }
  }
}
