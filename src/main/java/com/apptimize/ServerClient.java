/*
 * Performs the network calls: each public request method wraps its arguments in a request object
 * that knows its URL, end point, optional version and optional body, and passes it with a callback
 * to execute. execute opens the connection, sets fixed headers and the optional version header,
 * writes the body when there is one, and routes the outcome to the callback's onSkipped,
 * onNotModified, onSuccess or onFailure. The request methods and execute are synchronized on the
 * instance, so calls run one at a time. The strings table, filled in the static initializer,
 * supplies header names, header values, methods and log text by index.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {
    static final String tag;
    /**
     * Read once at the start of execute; while it is zero a 304 or 200 response returns right
     * after its callback, otherwise control falls through to the failure log and onFailure as
     * well.
     */
    public static int reentrancy;
    private static final String[] strings;
    final Settings settings;
    final Random random;
    private final AppInfo appInfo;
    final String apiKey;
    /**
     * Receives an EMPTY_BODY report whenever a request body serializes to zero bytes.
     */
    private final ClientConfig diagnostics;
    /**
     * Checked before every request; when it reports offline nothing is opened or logged and the
     * callback only gets onSkipped.
     */
    private final CacheConfig networkMonitor;

    public ServerClient(Settings settings, Random random, AppInfo appInfo, String apiKey, ClientConfig diagnostics, CacheConfig networkMonitor) {
        this.settings = settings;
        this.random = random;
        this.appInfo = appInfo;
        this.apiKey = apiKey;
        this.diagnostics = diagnostics;
        this.networkMonitor = networkMonitor;
    }

    /**
     * Reads the whole stream into bytes and builds a JSONObject; an empty charset entry means the
     * platform default, otherwise it names the charset. Malformed JSON is logged and yields null,
     * while read errors or an unknown charset name propagate as IOException to the caller.
     */
    JSONObject parseJson(InputStream inputStream) throws IOException {
        try {
            byte[] bytes = CryptoUtils.toBytes(inputStream);
            String text = strings[9].isEmpty() ? new String(bytes) : new String(bytes, strings[9]);
            JSONObject jsonObject = new JSONObject(text);
            return jsonObject;
        }
        catch (JSONException e) {
            Logger.error(tag, strings[10], e);
            return null;
        }
    }

    private void setHeaders(HttpURLConnection connection, String headerValue) {
        // The client header joins the app version and the device description with table strings;
        // the API key goes in its own header, followed by two more fixed name/value pairs.
        String clientHeader = strings[4] + this.appInfo.version + strings[5] + DeviceIds.describe();
        connection.setRequestProperty(strings[7], clientHeader);
        connection.setRequestProperty(strings[8], this.apiKey);
        connection.setRequestProperty(strings[0], strings[2]);
        connection.setRequestProperty(strings[3], strings[1]);
        // Only requests that carry a version get the extra header, so an unversioned request never
        // asks for a conditional response.
        if (headerValue != null) {
            setVersion(connection, strings[6], headerValue);
        }
    }

    // a hidden header name may come out empty: the version held (a Last-Modified time) then goes as If-Modified-Since
    private static void setVersion(HttpURLConnection connection, String name, String version) {
        if (name.isEmpty()) {
            // The version must be a decimal number here; any other text makes parseLong throw
            // NumberFormatException, which is not among the exceptions execute catches.
            connection.setIfModifiedSince(Long.parseLong(version));
        } else {
            connection.setRequestProperty(name, version);
        }
    }

    /**
     * Takes one snapshot of reentrancy so the whole call sees a single value even if the static
     * field changes meanwhile.
     */
    private synchronized <T> void execute(StreamParser<T> streamParser, ResponseCallback<T> responseCallback) {
        int reentrancyLevel = reentrancy;
        if (this.networkMonitor.isOffline()) {
            responseCallback.onSkipped();
            return;
        }
        Logger.debug(tag, strings[16] + streamParser.endPoint + strings[18] + streamParser.url);
        HttpURLConnection connection = null;
        try {
            connection = this.openConnection(new URL(streamParser.url));
            this.setHeaders(connection, streamParser.version);
            // A default method is applied first; a body then replaces it and adds one more header,
            // all before any connect, since HttpURLConnection rejects method changes after
            // connecting.
            setRequestMethod(connection, strings[21]);
            if (streamParser.body != null) {
                // Must precede getOutputStream, which throws ProtocolException when output is not
                // enabled.
                connection.setDoOutput(true);
                setRequestMethod(connection, strings[13]);
                connection.setRequestProperty(strings[22], strings[11]);
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                byte[] body = CryptoUtils.toBytes(streamParser.body);
                // An empty body is only reported, never rejected; the zero bytes are still
                // written.
                if (body.length == 0) {
                    this.diagnostics.getConfig().report(ErrorCode.EMPTY_BODY);
                }
                dataOutputStream.write(body);
                dataOutputStream.flush();
                dataOutputStream.close();
            }
            // getResponseCode sends the request if needed and waits for the status line, so
            // network failures surface here as IOException and go to the catch below.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.info(tag, strings[15] + streamParser.endPoint);
                responseCallback.onNotModified();
                if (reentrancyLevel == 0) {
                    return;
                }
            }
            // parse runs on the buffered stream inside the try, so read errors while parsing also
            // end in onFailure; the connection passed to onSuccess is disconnected in finally once
            // execute returns.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                responseCallback.onSuccess(streamParser.parse(inputStream), connection);
                if (reentrancyLevel == 0) {
                    return;
                }
            }
            // Any other status, for example 404 or 500, is logged with its code and reported as
            // failure.
            Logger.info(tag, strings[14] + streamParser.endPoint + strings[20] + responseCode);
            responseCallback.onFailure();
        }
        catch (MalformedURLException e) {
            Logger.error(tag, strings[12] + streamParser.endPoint + strings[17], e);
            responseCallback.onFailure();
        }
        catch (IOException e) {
            Logger.error(tag, strings[23] + streamParser.endPoint + strings[19], e);
            responseCallback.onFailure();
        }
        finally {
            // Stays null when URL construction or openConnection failed, so there is nothing to
            // disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts the token and guid as a JSON object to the settings URL plus a pairing path; if
     * building the JSON fails, onFailure is called without any network call.
     */
    public void validateToken(String token, String guid, ResponseCallback<JSONObject> responseCallback) {
        try {
            this.postJson(this.settings.url + "/pairing", new JSONObject().put("token", token).put("guid", guid).toString(), responseCallback);
        } catch (JSONException e) {
            responseCallback.onFailure();
        }
    }

    // a hidden name may come out empty: the connection then keeps GET, or POST once output is on
    private static void setRequestMethod(HttpURLConnection connection, String method) throws IOException {
        if (!method.isEmpty()) {
            connection.setRequestMethod(method);
        }
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        // The cast holds for http and https URLs; a URL with another scheme yields a different
        // connection type and a ClassCastException.
        HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
        return httpURLConnection;
    }

    public synchronized HttpURLConnection request(String endPoint, String label) {
        // Serves only as a holder ReferenceCallback can fill from inside execute; request returns
        // whatever it holds, or null if nothing was set, as after onSkipped.
        AtomicReference<HttpURLConnection> atomicReference = new AtomicReference<HttpURLConnection>();
        ConnectRequest connectRequest = new ConnectRequest(this, endPoint, label);
        this.execute(connectRequest, new ReferenceCallback(this, atomicReference));
        return atomicReference.get();
    }

    public synchronized void fetchKeys(String endPoint, ResponseCallback<Set<String>> responseCallback) {
        // Parses the response into a set of strings through KeysRequest and delivers it to the
        // given callback.
        KeysRequest keysRequest = new KeysRequest(this, endPoint);
        this.execute(keysRequest, responseCallback);
    }

    public synchronized void fetchJson(String endPoint, String label, ResponseCallback<JSONObject> responseCallback) {
        // The label goes to JsonRequest along with the end point; the parsed JSONObject reaches
        // the callback.
        JsonRequest jsonRequest = new JsonRequest(this, endPoint, label);
        this.execute(jsonRequest, responseCallback);
    }

    public synchronized void postJson(String endPoint, String label, ResponseCallback<JSONObject> responseCallback) {
        // The label argument becomes the request body here, as validateToken shows by passing its
        // serialized JSON in that position.
        PostJsonRequest postJsonRequest = new PostJsonRequest(this, endPoint, label);
        this.execute(postJsonRequest, responseCallback);
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Same repeating five-value XOR as the other tables, with key 120, 66, 22, 20, 110;
            // position 6 therefore uses 66.
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 22;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // Both static finals are assigned here, after the table is complete.
        tag = ServerClient.class.getSimpleName();
    }
}
