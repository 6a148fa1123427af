/*
 * Owns the MqttConnections of its clients, keyed by serverURI:clientId handles, and is their only
 * path back: connections and traces call send, which broadcasts locally to every registered
 * MqttAndroidClient. When the communicator enables connectivity V2, it also watches the network
 * through an MqttNetworkCallback until shutdown. The connections map is the state shared with
 * clients, with the network callback and with tokens.
 */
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
public final class MqttService {

  /** The application context; pings are posted to its main looper. */
  public final Context context;

  /** The connections, by client handle. */
  public final Map<String, MqttConnection> connections = new ConcurrentHashMap<>();

  private MqttNetworkCallback networkCallback;

  public MqttService(Context context) {
    this.context = context;
    // With no communicator set, or one that declines, networkCallback stays null, and shutdown
    // checks for that.
    ZMqttGlobalCommunicator communicator = ZMqtt.INSTANCE.getCommunicator();
    if (communicator != null && communicator.shouldEnableMqttAndroidClientConnectivityV2()) {
      networkCallback = new MqttNetworkCallback(this);
      connectivity().registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }
  }

  /** Returns the handle of the connection to serverURI as clientId, made on first use. */
  String handle(String serverURI, String clientId) throws MqttException {
    String handle = serverURI + ":" + clientId;
    if (!connections.containsKey(handle)) {
      // The MqttConnection constructor can throw, and then nothing is stored and the exception
      // reaches the caller's connectToken through doConnect.
      connections.put(handle, new MqttConnection(this, handle, serverURI, clientId));
    }
    return handle;
  }

  /** Sends a trace to the clients; severity is "debug" or "error". */
  public void trace(String severity, String tag, String message) {
    // A trace carries no handle, so every registered client receives it.
    send(new Intent(MqttAndroidClient.CALLBACK).putExtra("action", "trace")
        .putExtra("severity", severity).putExtra("tag", tag).putExtra("message", message));
  }

  /** Connects again the connections that were lost. */
  public void reconnect() {
    for (MqttConnection connection : connections.values()) {
      connection.reconnect();
    }
  }

  /** Shuts down: stops watching the network and closes every connection. */
  public void shutdown() {
    // Setting the field to null after unregistering keeps a second shutdown from unregistering
    // again.
    if (networkCallback != null) {
      connectivity().unregisterNetworkCallback(networkCallback);
      networkCallback = null;
    }
    for (MqttConnection connection : connections.values()) {
      connection.close();
    }
    // The map is cleared after every connection is closed, so a later handle call builds fresh
    // connections.
    connections.clear();
  }

  void send(Intent intent) {
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  private ConnectivityManager connectivity() {
    return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}
