package org.eclipse.paho.android.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zomato.mqtt.init.ZMqtt;
import com.zomato.mqtt.init.ZMqttGlobalCommunicator;

import org.eclipse.paho.client.mqttv3.MqttException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the connections of an MqttAndroidClient and sends everything they report back to it as
 * LocalBroadcastManager broadcasts, so the client hears them on the main thread.
 */
public final class f {

  /** The application context; pings are posted to its main looper. */
  public final Context e;

  /** The connections, by client handle. */
  public final Map<String, c> g = new ConcurrentHashMap<>();

  private e networkCallback;

  public f(Context context) {
    e = context;
    ZMqttGlobalCommunicator communicator = ZMqtt.INSTANCE.getCommunicator();
    if (communicator != null && communicator.shouldEnableMqttAndroidClientConnectivityV2()) {
      networkCallback = new e(this);
      connectivity().registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }
  }

  /** Returns the handle of the connection to serverURI as clientId, made on first use. */
  String handle(String serverURI, String clientId) throws MqttException {
    String handle = serverURI + ":" + clientId;
    if (!g.containsKey(handle)) {
      g.put(handle, new c(this, handle, serverURI, clientId));
    }
    return handle;
  }

  /** Sends a trace to the clients; severity is "debug" or "error". */
  public void a(String severity, String tag, String message) {
    send(new Intent(MqttAndroidClient.CALLBACK).putExtra("action", "trace")
        .putExtra("severity", severity).putExtra("tag", tag).putExtra("message", message));
  }

  /** Connects again the connections that were lost. */
  public void b() {
    for (c connection : g.values()) {
      connection.reconnect();
    }
  }

  /** Shuts down: stops watching the network and closes every connection. */
  public void a() {
    if (networkCallback != null) {
      connectivity().unregisterNetworkCallback(networkCallback);
      networkCallback = null;
    }
    for (c connection : g.values()) {
      connection.close();
    }
    g.clear();
  }

  void send(Intent intent) {
    LocalBroadcastManager.getInstance(e).sendBroadcast(intent);
  }

  private ConnectivityManager connectivity() {
    return (ConnectivityManager) e.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}
