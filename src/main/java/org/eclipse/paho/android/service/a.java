package org.eclipse.paho.android.service;

import android.content.Context;

import com.zomato.mqtt.ListenableToken;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public final class a extends MqttAndroidClient {
    public a(Context context, String serverURI, String clientId) {
        super(context, serverURI, clientId);
    }

    @Override
    public final IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) {
        // This same token is stored in j and returned to the caller.
        ListenableToken token = new ListenableToken(this, userContext, callback, null);
        super.i = options;
        super.j = token;
        // Lazily create the shared service host
        if (super.e == null) {
            // Checked again under the class lock so two threads connecting at once create only one
            // f. The outer check skips the lock once it exists.
            synchronized (a.class) {
                if (super.e == null) {
                    super.e = new f(super.g);
                }
            }
        }

        a();
        if (!super.n) {
            a(this);
        }

        return token;
    }
}
