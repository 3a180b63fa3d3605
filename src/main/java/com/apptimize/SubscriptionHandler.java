/*
 * A runnable that, when run, tells the WebSocket client that its reconnect timer has fired.
 */
package com.apptimize;

class SubscriptionHandler implements Runnable {
    final WebSocketClient client;

    SubscriptionHandler(WebSocketClient client) {
        this.client = client;
    }

    public void run() {
        client.onReconnectTimer();
    }
}
