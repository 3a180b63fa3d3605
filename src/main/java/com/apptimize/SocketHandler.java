/*
 * Adapts Callback events to WebSocketClient on the calling thread, which for RemoteConnection is
 * its reading thread: bytes and strings go to the binary and text handlers, connects and remote
 * closes with code and message to their handlers, and exceptions to handleFailure.
 */
package com.apptimize;

class SocketHandler implements Callback {
    final WebSocketClient client;

    SocketHandler(WebSocketClient client) {
        this.client = client;
    }

    public void onBytes(byte[] bytes) {
        client.onBinaryMessage(bytes);
    }

    public void onConnected() {
        client.onConnected();
    }

    public void onClose(int code, String message) {
        client.onRemoteClose(code, message);
    }

    public void onException(Exception exception) {
        client.handleFailure(exception);
    }

    public void onString(String value) {
        client.onTextMessage(value);
    }
}
