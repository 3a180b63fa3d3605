/*
 * A JSON request built with a null third argument and then given the body string to send.
 */
package com.apptimize;

class PostJsonRequest extends JsonRequest {
    PostJsonRequest(ServerClient client, String endPoint, String body) {
        super(client, endPoint, null);
        this.body = body;
    }
}
