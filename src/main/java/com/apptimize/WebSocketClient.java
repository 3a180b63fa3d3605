/*
 * Manages one socket connection that exchanges gzip-compressed JSON with a single JsonCallback
 * listener, guarded by a state machine held in state. connect moves STOPPED to CONNECTING and
 * starts the transport, onOpen moves to OPEN and opens the socket, and onConnected moves to
 * CONNECTED, after which messages flow both ways. A remote close outside STOPPED moves to
 * RECONNECTING and arms a 3000 ms timer that leads back to onOpen. State changes happen under the
 * instance lock.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient {
    static final String TAG = WebSocketClient.class.getSimpleName();

    private final TaskFactory taskFactory;
    private final String url;
    /**
     * Created once in the constructor with the URL and a SocketHandler bound to this client, and
     * opened again on each reconnect.
     */
    private final ByteStore socket;
    private final ClientConfig config;
    /**
     * A task built from the factory around a SubscriptionHandler for this client; this class does
     * not run it.
     */
    final RunnableTask subscription;
    private JsonCallback listener;
    /**
     * The pending reconnect timer. It is replaced on each remote close and cleared when it fires.
     */
    private Timer timer = null;
    ConnectionState state = ConnectionState.STOPPED;
    /**
     * Set once a reconnect warning has been logged, suppressing repeats while OPEN, and cleared
     * when a connection succeeds.
     */
    private boolean reconnectPending = false;
    private final SocketCallback socketCallback = new SocketCallbackImpl(this);
    private static final String[] STRINGS;

    // encoded strings, XOR-decoded on class load
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public WebSocketClient(String url, SocketFactory sockets, ClientConfig config) {
        this.url = url;
        this.config = config;
        taskFactory = config.getTaskFactory();

        // An empty header list is passed to the socket factory.
        List headers = Collections.emptyList();
        SocketHandler handler = new SocketHandler(this);
        socket = sockets.createSocket(URI.create(url), handler, headers);

        subscription = this.config.getTaskFactory().newRunnableTask(new SubscriptionHandler(this));

        // Each construction while DashboardConnector.flag is set flips Logger.forceLog, so two
        // such clients restore its earlier value.
        if (DashboardConnector.flag) {
            Logger.forceLog = !Logger.forceLog;
        }
    }

    /**
     * Once a non-null listener is set, any further call throws IllegalStateException. An optional
     * connect runs inside the same lock.
     */
    public void setListener(JsonCallback listener, boolean connect) {
        synchronized (this) {
            if (this.listener != null) {
                throw new IllegalStateException(STRINGS[2]);
            }
            this.listener = listener;
            if (connect) {
                connect();
            }
        }
    }

    final void onOpen() {
        synchronized (this) {
            // Normally reached from the reconnect timer in RECONNECTING. Other states are logged
            // but still proceed, except STOPPED, which returns so a shutdown overrides a pending
            // retry.
            if (state != ConnectionState.RECONNECTING) {
                Logger.warningRemoteOnly(TAG, STRINGS[9] + state);
            }
            if (state == ConnectionState.STOPPED) {
                Logger.debugRemoteOnly(TAG, STRINGS[8]);
                return;
            }
            state = ConnectionState.OPEN;
            socket.open();
        }
    }

    /**
     * STOPPED closes the newly connected socket, and CLOSING returns without touching it.
     * Otherwise the state becomes CONNECTED, the reconnect flag resets, and the listener is copied
     * under the lock and called after it is released.
     */
    final void onConnected() {
        JsonCallback callback = null;
        synchronized (this) {
            if (state == ConnectionState.STOPPED) {
                socket.close();
                return;
            }
            if (state == ConnectionState.CLOSING) {
                return;
            }
            if (state != ConnectionState.OPEN) {
                Logger.warningRemoteOnly(TAG, STRINGS[13] + state);
            }
            reconnectPending = false;
            state = ConnectionState.CONNECTED;
            TraceLog.traceOpen();
            callback = listener;
        }
        Logger.infoRemoteOnly(TAG, STRINGS[14]);
        callback.onConnected();
    }

    /**
     * Messages arriving in any state other than CONNECTED are logged and dropped. Text that fails
     * to parse as JSON is logged and not delivered.
     */
    void onTextMessage(String text) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                Logger.debugRemoteOnly(TAG, STRINGS[1] + text);
                return;
            }
        }
        try {
            final JSONObject json = new JSONObject(text);
            TraceLog.trace("", json);
            listener.onMessage(json);
        }
        catch (JSONException e) {
            Logger.errorRemoteOnly(TAG, STRINGS[0], e);
        }
    }

    void onBinaryMessage(byte[] message) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                Logger.debugRemoteOnly(TAG, STRINGS[18]);
                return;
            }
        }
        try {
            // Binary frames are gzip-decompressed before parsing. A decompression failure is
            // logged without the exception.
            final String decompressed = CryptoUtils.gzipDecompress(message);
            final JSONObject json = new JSONObject(decompressed);
            TraceLog.trace("", json);
            listener.onMessage(json);
        }
        catch (IOException e) {
            Logger.errorRemoteOnly(TAG, STRINGS[20]);
        }
        catch (JSONException e) {
            Logger.errorRemoteOnly(TAG, STRINGS[19], e);
        }
    }

    /**
     * Only logs and sets the flag; onRemoteClose arms the actual timer. It does nothing in CLOSING
     * or STOPPED, and while OPEN it logs once per pending reconnect.
     */
    private synchronized void scheduleReconnect() {
        if (state == ConnectionState.CLOSING || state == ConnectionState.STOPPED) {
            return;
        }
        if (reconnectPending && state == ConnectionState.OPEN) {
            return;
        }
        reconnectPending = true;
        // The prefix is STRINGS[15] only when the state is OPEN and DashboardConnector.flag is
        // false; every other case uses STRINGS[17].
        String prefix = (state == ConnectionState.OPEN) ? DashboardConnector.flag ? STRINGS[17] : STRINGS[15] : STRINGS[17];
        String suffix = STRINGS[16];
        Logger.warningTaggedRemoteOnly(TAG, prefix + suffix);
        return;
    }

    void onRemoteClose(int code, String reason) {
        // the listener is notified outside the lock
        JsonCallback listener = null;
        try {
            synchronized (this) {
                listener = this.listener;
                // In STOPPED the transport is stopped and no retry is armed. Otherwise any earlier
                // timer is cancelled first, so only one retry is pending at a time.
                if ( state == ConnectionState.STOPPED ) {
                    stopTransport();
                }
                else {
                    scheduleReconnect();
                    state = ConnectionState.RECONNECTING;
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = taskFactory.newTimer();
                    timer.schedule(new ReconnectTask(this), 3000);
                }
            }
        }
        finally {
            // This runs in finally, so the listener hears about the disconnect even if arming the
            // timer throws. It is skipped when no listener has been set.
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * Clears the timer reference before retrying; onOpen re-enters the same lock.
     */
    final void onReconnectTimer() {
        synchronized (this) {
            timer = null;
            onOpen();
        }
    }

    /**
     * CLOSING or STOPPED log at debug level, OPEN logs only the first error before the next
     * successful connect, and any other state logs at error level.
     */
    private synchronized void reportError(Exception e) {
        if (state == ConnectionState.CLOSING || state == ConnectionState.STOPPED) {
            Logger.debugRemoteOnly(TAG, STRINGS[7], e);
        }
        else if (state == ConnectionState.OPEN) {
            if (reconnectPending) {
                return;
            }
            reconnectPending = true;
            Logger.warningTaggedRemoteOnly(TAG, STRINGS[5]);
        }
        else {
            Logger.errorTaggedRemoteOnly(TAG, STRINGS[6], e);
        }
    }

    /**
     * Reporting first means reportError sees the state as it was before disconnect changes it.
     */
    void handleFailure(Exception e) {
        reportError(e);
        disconnect();
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    /**
     * From OPEN: the state becomes CLOSING, and onRemoteClose runs under the same lock.
     * scheduleReconnect returns at once because of CLOSING, the state is then set to RECONNECTING,
     * and a retry is armed for 3000 ms later. From CONNECTED: the state becomes CLOSING and the
     * socket closes. When DashboardConnector.flag is false, both branches return early.
     */
    public void disconnect() {
        synchronized (this) {
            if (state == ConnectionState.STOPPED) {
                return;
            }
            if (state == ConnectionState.OPEN) {
                TraceLog.traceClose();
                state = ConnectionState.CLOSING;
                onRemoteClose(CUSTOM_CLOSE_CODE, STRINGS[10]);
                if (!DashboardConnector.flag) {
                    return;
                }
            }
            if (state == ConnectionState.CONNECTED) {
                TraceLog.traceClose();
                state = ConnectionState.CLOSING;
                socket.close();
                if (!DashboardConnector.flag) {
                    return;
                }
            }
            Logger.debugRemoteOnly(TAG, STRINGS[11]);
        }
    }

    /**
     * Moves to STOPPED from any state, so a later onOpen, onConnected or timer callback finds
     * STOPPED and backs out.
     */
    public void shutdown() {
        synchronized (this) {
            TraceLog.traceClose();
            socket.close();
            state = ConnectionState.STOPPED;
        }
    }

    public void connect() {
        synchronized (this) {
            // Only a STOPPED client can start; in any other state the call is logged and ignored.
            if (state != ConnectionState.STOPPED) {
                Logger.warningRemoteOnly(TAG, STRINGS[12]);
                return;
            }
            state = ConnectionState.CONNECTING;
            startTransport();
        }
    }

    /**
     * The transport is the config's logger object. It receives socketCallback and is started here,
     * and stopTransport stops it.
     */
    final void startTransport() {
        config.getLogger().setCallback(socketCallback);
        config.getLogger().start();
    }

    final void stopTransport() {
        config.getLogger().stop();
    }

    /**
     * The state is checked under the lock, but compression and writing happen outside it. An
     * IOException from either is logged and the message is dropped.
     */
    public void send(JSONObject message) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                Logger.warningRemoteOnly(TAG, STRINGS[4] + message.toString());
                return;
            }
        }
        TraceLog.trace("", message);
        try {
            byte[] compressed = CryptoUtils.gzipCompress(message.toString());
            socket.write(compressed);
        }
        catch (IOException e) {
            Logger.errorRemoteOnly(TAG, STRINGS[3], e);
        }
    }

    String getUrl() {
        return url;
    }

    /**
     * The close code that disconnect passes when it ends an OPEN connection itself.
     */
    final static int CUSTOM_CLOSE_CODE = -1234567;
}
