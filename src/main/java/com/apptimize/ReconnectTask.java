/*
 * A timer task that calls the client's onReconnectTimer each time the timer fires it.
 */
package com.apptimize;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final WebSocketClient client;

    ReconnectTask(WebSocketClient client) {
        this.client = client;
    }

    public void run() {
        client.onReconnectTimer();
    }
}
