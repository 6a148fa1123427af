/*
 * Receives the client layer's traces, split by severity into debug and error.
 */
package org.eclipse.paho.android.service;

/**
 * Receives the client layer's traces when tracing is enabled on the MqttAndroidClient.
 */
public interface MqttTraceHandler {
    void traceDebug(String tag, String message);

    void traceError(String tag, String message);
}
