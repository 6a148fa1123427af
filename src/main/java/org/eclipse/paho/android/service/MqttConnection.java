/*
 * Wraps one Paho MqttAsyncClient for the host, and turns everything that client reports into
 * broadcasts carrying this connection's handle. Each request goes through run, which attaches an
 * Outcome listener. Either the outcome or an exception thrown at once becomes one send, carrying
 * the caller's token id. The connecting and disconnected flags are state shared with reconnect and
 * MqttNetworkCallback, which read them to tell a lost connection from an idle or busy one.
 */
package org.eclipse.paho.android.service;

import android.content.Intent;

import com.zomato.mqtt.AlarmPingSender;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * One connection held by an MqttService: a Paho MqttAsyncClient whose outcomes and callbacks are
 * broadcast to the MqttAndroidClient with the same handle.
 */
public final class MqttConnection implements MqttCallbackExtended {

  /** A connect is under way. */
  public volatile boolean connecting;

  /** Disconnected on request, or never connected: neither lost nor to be reconnected. */
  public volatile boolean disconnected = true;

  /**
   * Public so that the client's isConnected and ListenableToken.getClient can reach it through the
   * host's map.
   */
  public final MqttAsyncClient client;

  private final MqttService host;
  private final String handle;
  /**
   * Options of the last connect, which reconnect uses again.
   */
  private MqttConnectOptions options;

  MqttConnection(MqttService host, String handle, String serverURI, String clientId) throws MqttException {
    this.host = host;
    this.handle = handle;
    // Messages are kept in memory only, and keep-alive pings are scheduled by an AlarmPingSender
    // given the host.
    client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence(), new AlarmPingSender(host));
    // Paho's connection and message callbacks come back to this object and are broadcast from
    // here.
    client.setCallback(this);
  }

  void connect(MqttConnectOptions options) {
    this.options = options;
    // After these two writes, reconnect and onLost treat the connection as live, and connecting
    // blocks another reconnect until the Outcome clears it.
    disconnected = false;
    connecting = true;
    try {
      client.connect(options, null, new Outcome("connect", 0));
    } catch (MqttException ex) {
      // If a connect is already in progress the flag stays set, because that attempt's Outcome
      // will clear it; any other immediate failure clears the flag.
      connecting = ex.getReasonCode() == MqttException.REASON_CODE_CONNECT_IN_PROGRESS;
      // Token 0 marks a connect outcome, which the client routes to connectToken.
      send("connect", 0, ex, null);
    }
  }

  void reconnect() {
    // A new attempt is made only when a connect was asked for, none is under way, and the client
    // is down; a requested disconnect therefore stops further attempts.
    if (!connecting && !disconnected && !client.isConnected()) {
      connect(options);
    }
  }

  void disconnect(int token) {
    // The flag is set before the call, so network loss or reconnect during the disconnect leaves
    // this connection alone.
    disconnected = true;
    run("disconnect", token, listener -> client.disconnect(null, listener));
  }

  void subscribe(String[] topics, int[] qos, int token) {
    run("subscribe", token, listener -> client.subscribe(topics, qos, null, listener));
  }

  void unsubscribe(String[] topics, int token) {
    run("unsubscribe", token, listener -> client.unsubscribe(topics, null, listener));
  }

  void publish(String topic, byte[] payload, int qos, boolean retained, int token) {
    run("publish", token, listener -> client.publish(topic, payload, qos, retained, null, listener));
  }

  void close() {
    disconnected = true;
    try {
      client.close(true);
    } catch (MqttException ex) {
      // A failed close is only traced, so shutdown still goes on to close the other connections.
      host.trace("error", "MqttConnection", "close failed: " + ex);
    }
  }

  @Override
  public void connectComplete(boolean reconnect, String serverURI) {
    host.send(intent("connectComplete").putExtra("reconnect", reconnect).putExtra("serverURI", serverURI));
  }

  @Override
  public void connectionLost(Throwable cause) {
    // cause may be null, as it is after a requested disconnect completes.
    host.send(intent("connectionLost").putExtra("exception", cause));
  }

  @Override
  public void messageArrived(String topic, MqttMessage message) {
    // qos and retained travel with the payload so that the client can rebuild the message.
    host.send(intent("messageArrived").putExtra("topic", topic).putExtra("payload", message.getPayload())
        .putExtra("qos", message.getQos()).putExtra("retained", message.isRetained()));
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {
    // A publish is reported through its token.
  }

  private Intent intent(String action) {
    return new Intent(MqttAndroidClient.CALLBACK).putExtra("handle", handle).putExtra("action", action);
  }

  private void send(String action, int token, Throwable exception, IMqttToken result) {
    // Status is OK exactly when the exception is null.
    Intent intent = intent(action).putExtra("token", token)
        .putExtra("status", exception == null ? Status.OK : Status.ERROR).putExtra("exception", exception);
    // messageId, grantedQos and sessionPresent are added only when Paho gave a result token, so
    // failures thrown at once carry none of them.
    if (result != null) {
      intent.putExtra("messageId", result.getMessageId()).putExtra("grantedQos", result.getGrantedQos())
          .putExtra("sessionPresent", result.getSessionPresent());
    }
    host.send(intent);
  }

  /**
   * Every request goes through here, so an MqttException thrown at once reaches the client the
   * same way as a later failure: one broadcast with the same token id.
   */
  private void run(String action, int token, Call call) {
    try {
      call.run(new Outcome(action, token));
    } catch (MqttException ex) {
      send(action, token, ex, null);
    }
  }

  /**
   * Lets each request lambda throw MqttException, which run then catches.
   */
  private interface Call {
    void run(IMqttActionListener listener) throws MqttException;
  }

  /**
   * Remembers which action and token id a later Paho result belongs to.
   */
  private final class Outcome implements IMqttActionListener {
    private final String action;
    private final int token;

    Outcome(String action, int token) {
      this.action = action;
      this.token = token;
    }

    @Override
    public void onSuccess(IMqttToken result) {
      // connecting is cleared on both success and failure, so reconnect and onLost act on this
      // connection again.
      if (action.equals("connect")) {
        connecting = false;
      } else if (action.equals("disconnect")) {
        // A completed disconnect reaches the client's callback as a connection lost without cause.
        connectionLost(null);
      }
      send(action, token, null, result);
    }

    @Override
    public void onFailure(IMqttToken result, Throwable exception) {
      if (action.equals("connect")) {
        connecting = false;
      }
      send(action, token, exception, result);
    }
  }
}
