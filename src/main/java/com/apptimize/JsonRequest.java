/*
 * A stream request that sets url and endPoint to the same endpoint, keeps a version, and hands the
 * response body to the client's JSON parser.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonRequest extends StreamParser<JSONObject> {
    JsonRequest(ServerClient client, String endPoint, String version) {
        super(client);
        this.url = endPoint;
        this.version = version;
        this.endPoint = endPoint;
    }

    public JSONObject parse(InputStream stream) throws IOException {
        return serverClient.parseJson(stream);
    }
}
