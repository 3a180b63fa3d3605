/*
 * Forwards onAvailable to the client's onOpen on the calling thread.
 */
package com.apptimize;

class SocketCallbackImpl implements SocketCallback {
    final WebSocketClient client;

    SocketCallbackImpl(WebSocketClient client) {
        this.client = client;
    }

    public void onAvailable() {
        client.onOpen();
    }
}
