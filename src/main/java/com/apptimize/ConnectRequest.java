/*
 * Request to a single endpoint, stored as both url and endPoint, whose response body is read fully
 * and then dropped.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

class ConnectRequest extends StreamParser<Void> {
    ConnectRequest(ServerClient client, String endPoint, String body) {
        super(client);
        this.url = endPoint;
        this.body = body;
        this.endPoint = endPoint;
    }

    public Void parse(InputStream stream) throws IOException {
        // Drains the stream so the whole response is consumed; the returned bytes are ignored.
        CryptoUtils.toBytes(stream);
        return null;
    }
}
