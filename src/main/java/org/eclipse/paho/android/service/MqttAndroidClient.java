/*
 * Holds the client half of a split between client and host. Each request makes a ListenableToken,
 * stores it under a fresh int id, and passes the id to the MqttConnection named by clientHandle.
 * The connection answers by local broadcast on the CALLBACK action. onReceive checks the handle,
 * then either completes the token by id or forwards connect, loss and message events to the
 * MqttCallbackExtended. Before doConnect runs, a subclass's connect must set connectOptions,
 * connectToken and service, and it must register this receiver so that outcomes reach it.
 */
package org.eclipse.paho.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zomato.mqtt.ListenableToken;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Hands requests to its connection in the host, an MqttService, and hears the host's broadcasts: each
 * outcome completes its token and each event reaches the callback, on the main thread.
 */
public abstract class MqttAndroidClient extends BroadcastReceiver {

  /**
   * Action of the IntentFilter this receiver registers; MqttConnection and MqttService send every
   * broadcast with it.
   */
  static final String CALLBACK = "org.eclipse.paho.android.service.CALLBACK";

  /** Tokens of the requests still in flight, by id. */
  public final SparseArray<ListenableToken> tokens = new SparseArray<>();

  /** The host, made on connect. */
  public MqttService service;

  /** The client handle that names this client's connection in the host. */
  public String clientHandle;

  public final Context context;

  /** The connect options and token of the last connect. */
  MqttConnectOptions connectOptions;
  /**
   * Completed by connect outcomes, which carry id 0 rather than an entry in tokens.
   */
  ListenableToken connectToken;

  /** Whether this receiver is registered. */
  public boolean receiverRegistered;

  private final String serverURI;
  private final String clientId;
  private MqttCallbackExtended callback;
  private MqttTraceHandler traceCallback;
  private boolean traceEnabled;
  /**
   * Last id handed out by add. Ids start at 1, so the 0 that connect outcomes carry never names a
   * stored token.
   */
  private int lastToken;

  public MqttAndroidClient(Context context, String serverURI, String clientId) {
    this.context = context;
    this.serverURI = serverURI;
    this.clientId = clientId;
  }

  public abstract IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback);

  public void setTraceEnabled(boolean traceEnabled) {
    this.traceEnabled = traceEnabled;
  }

  public void setTraceCallback(MqttTraceHandler traceCallback) {
    this.traceCallback = traceCallback;
  }

  public void setCallback(MqttCallbackExtended callback) {
    this.callback = callback;
  }

  /**
   * Gives false before the first connect and whenever the host has no connection for the handle;
   * otherwise it gives the Paho client's own state.
   */
  public boolean isConnected() {
    MqttConnection connection =
        service == null || clientHandle == null ? null : service.connections.get(clientHandle);
    return connection != null && connection.client.isConnected();
  }

  public String getClientId() {
    return clientId;
  }

  public IMqttToken disconnect() {
    ListenableToken token = new ListenableToken(this, null, null, null);
    // service and clientHandle are set only through connect, so this method and the other request
    // methods need a prior connect.
    service.connections.get(clientHandle).disconnect(add(token));
    return token;
  }

  public IMqttToken subscribe(String[] topics, int[] qos, Object userContext, IMqttActionListener callback) {
    ListenableToken token = new ListenableToken(this, userContext, callback, topics);
    // The id from add travels with the request and comes back as the token extra of the outcome
    // broadcast.
    service.connections.get(clientHandle).subscribe(topics, qos, add(token));
    return token;
  }

  public IMqttToken unsubscribe(String[] topics, Object userContext, IMqttActionListener callback) {
    ListenableToken token = new ListenableToken(this, userContext, callback, topics);
    service.connections.get(clientHandle).unsubscribe(topics, add(token));
    return token;
  }

  public IMqttToken publish(String topic, byte[] payload, int qos, boolean retained, Object userContext,
      IMqttActionListener callback) {
    // The single topic is wrapped in an array so that getTopics answers the same way it does for
    // subscribe and unsubscribe.
    ListenableToken token = new ListenableToken(this, userContext, callback, new String[] {topic});
    service.connections.get(clientHandle).publish(topic, payload, qos, retained, add(token));
    return token;
  }

  /** Connects through the host with connectOptions; the outcome completes connectToken. */
  void doConnect() {
    try {
      // The handle is serverURI:clientId, so connecting again with the same pair reuses the host's
      // existing connection.
      clientHandle = service.handle(serverURI, clientId);
      service.connections.get(clientHandle).connect(connectOptions);
    } catch (MqttException ex) {
      // A connection that cannot be built is reported straight to connectToken, without any
      // broadcast.
      connectToken.notifyComplete(ex, 0, null, false);
    }
  }

  void registerReceiver(BroadcastReceiver receiver) {
    // LocalBroadcastManager delivers only within this process, and it delivers on the main thread.
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(CALLBACK));
    receiverRegistered = true;
  }

  private int add(ListenableToken token) {
    // Ids are not reused within a client, and onReceive removes each completed token, so tokens
    // holds only requests still in flight.
    tokens.put(++lastToken, token);
    return lastToken;
  }

  /**
   * Every broadcast from the host reaches every registered client, so this method filters by
   * action and handle before acting.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getStringExtra("action");
    // Traces carry no handle, so every client receives them; they are dropped unless tracing is on
    // and a handler is set.
    if (action.equals("trace")) {
      if (traceEnabled && traceCallback != null) {
        if (intent.getStringExtra("severity").equals("debug")) {
          traceCallback.traceDebug(intent.getStringExtra("tag"), intent.getStringExtra("message"));
        } else {
          traceCallback.traceError(intent.getStringExtra("tag"), intent.getStringExtra("message"));
        }
      }
      return;
    }
    // Broadcasts meant for another connection are ignored, and so is everything that arrives
    // before this client's first connect sets a handle.
    if (clientHandle == null || !clientHandle.equals(intent.getStringExtra("handle"))) {
      return;
    }
    // Only connectionLost events and outcome broadcasts carry this extra, and for a successful
    // outcome its value is null.
    Throwable exception = (Throwable) intent.getSerializableExtra("exception");
    switch (action) {
      case "connectComplete":
        callback.connectComplete(intent.getBooleanExtra("reconnect", false), intent.getStringExtra("serverURI"));
        break;
      case "connectionLost":
        callback.connectionLost(exception);
        break;
      case "messageArrived":
        // The message is rebuilt from payload, qos and retained only, so its message id is not
        // carried across.
        MqttMessage message = new MqttMessage(intent.getByteArrayExtra("payload"));
        message.setQos(intent.getIntExtra("qos", 0));
        message.setRetained(intent.getBooleanExtra("retained", false));
        // An exception from the callback is traced instead of thrown, so one failing message
        // leaves the receiver working.
        try {
          callback.messageArrived(intent.getStringExtra("topic"), message);
        } catch (Exception ex) {
          service.trace("error", "MqttAndroidClient", "messageArrived failed: " + ex);
        }
        break;
      default:
        // Any other action is a request outcome; a connect outcome carries id 0 and completes
        // connectToken instead.
        int id = intent.getIntExtra("token", 0);
        ListenableToken token = action.equals("connect") ? connectToken : tokens.get(id);
        // Removing id 0 after a connect outcome finds nothing, because add never stores an entry
        // under 0.
        tokens.remove(id);
        if (token != null) {
          // Status OK means success with a null exception; otherwise a Throwable that is not an
          // MqttException is wrapped, so a failed token always holds an MqttException.
          token.notifyComplete(
              intent.getSerializableExtra("status") == Status.OK ? null
                  : exception instanceof MqttException ? (MqttException) exception : new MqttException(exception),
              intent.getIntExtra("messageId", 0), intent.getIntArrayExtra("grantedQos"),
              intent.getBooleanExtra("sessionPresent", false));
        }
    }
  }
}
