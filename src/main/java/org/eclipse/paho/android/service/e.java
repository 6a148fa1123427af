package org.eclipse.paho.android.service;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Collection;

/**
 * Reconnects when the network becomes available and reports lost connections when it goes away.
 */
public final class e extends ConnectivityManager.NetworkCallback {

  public final f a;


  public e(f service) {
    this.a = service;
  }

  /**
   * This can fire for each network that becomes available, so b() may run repeatedly.
   */
  @Override
  public final void onAvailable(Network network) {
    super.onAvailable(network);

    a.a("debug", "MqttService", "Online,reconnect.");
    a.b();
  }

  @Override
  public final void onLost(Network network) {
    super.onLost(network);

    for (c connection : (Collection<c>) a.g.values()) {
      // Connections with j or k set are skipped, so only the rest receive the lost-connection
      // report.
      if (!connection.j && !connection.k) {
        connection.connectionLost(new Exception("Android offline"));
      }
    }
  }
}
