/*
 * Supplies the connect step: it records the options and token, makes this client's MqttService on
 * first use, connects through it, and registers for broadcasts after the first connect.
 */
package org.eclipse.paho.android.service;

import android.content.Context;

import com.zomato.mqtt.ListenableToken;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public final class MqttAndroidClientImpl extends MqttAndroidClient {
    public MqttAndroidClientImpl(Context context, String serverURI, String clientId) {
        super(context, serverURI, clientId);
    }

    @Override
    public final IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) {
        // This same token is stored in connectToken and returned to the caller.
        ListenableToken token = new ListenableToken(this, userContext, callback, null);
        // Both fields are set before doConnect, which reads connectOptions and may complete
        // connectToken at once if the connection cannot be built.
        super.connectOptions = options;
        super.connectToken = token;
        // Lazily create the shared service host
        if (super.service == null) {
            // Checked again under the class lock so two threads connecting at once create only one
            // MqttService. The outer check skips the lock once it exists.
            synchronized (MqttAndroidClientImpl.class) {
                if (super.service == null) {
                    super.service = new MqttService(super.context);
                }
            }
        }

        doConnect();
        // Registration happens after doConnect and at most once per client; the flag stops a
        // repeat connect from adding a second registration.
        if (!super.receiverRegistered) {
            registerReceiver(this);
        }

        return token;
    }
}
