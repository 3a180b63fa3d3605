package com.apptimize;

/**
 * Listener for a connection's events: connect, incoming text or bytes, close with a code and
 * message, and exceptions.
 */
public interface Callback {
    void onBytes(byte[] bytes);

    void onConnected();

    void onClose(int code, String message);

    void onException(Exception exception);

    void onString(String value);
}
