/*
 * Keeps a live dashboard socket session for previewing experiments and routes its traffic both
 * ways. Incoming JSON messages go through handleMessage, which picks a branch by the message's
 * type field and hands work to the experiment manager, the preview controller or the preview
 * handler. Outgoing messages are wrapped by send, or held in a queue by sendOrQueue until a ready
 * message arrives and flushQueue drains them. Whether the socket may connect depends on three
 * gates, stopped, disabled and suspended, which connectIfAllowed checks together. App foreground
 * and background events flip suspended. The static block builds the message texts and TAG before
 * any instance exists.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the experiment manager and the socket client through helper listener objects, so
 * most entry points run on their callbacks rather than being called directly.
 */
public class DashboardConnector implements AppStateListener {
    private static final String[] STRINGS;
    static final String TAG;
    final String regionUrl;
    final String guid;
    final String deviceName;
    final WebSocketClient connection;
    final ExperimentManager experimentManager;
    private final PreviewController controller;
    ClientConfig config;
    PreviewHandler handler;
    /**
     * Created with a bound of 10. It holds outgoing messages passed to sendOrQueue before the
     * dashboard has reported ready.
     */
    private final BoundedQueue<JSONObject> queue;
    /**
     * Set only through the synchronized setReady. It turns true when a ready-type message is
     * handled, and that switches sendOrQueue from queuing to sending at once.
     */
    private boolean ready;
    /**
     * Starts true, so a connector that has never seen onForeground does not connect.
     */
    private boolean suspended;
    private boolean disabled;
    /**
     * Only stop sets this, and no code clears it, so a stopped connector never reconnects.
     */
    private boolean stopped;
    // Flipped on construction while forced logging is on; several methods branch on it.
    public static boolean flag;

    /**
     * The old flag value is read before any field is set. When forced logging is on, each
     * construction toggles the static flag for every instance, and that changes how the later
     * branches behave.
     */
    public DashboardConnector(String regionUrl, String guid, String deviceName, WebSocketClient connection, ExperimentManager experimentManager,
            PreviewController controller, ClientConfig config, boolean disabled) {
        boolean currentFlag = flag;
        this.queue = new BoundedQueue<>(10);
        this.ready = false;
        this.suspended = true;
        this.stopped = false;
        this.regionUrl = regionUrl;
        this.guid = guid;
        this.deviceName = deviceName;
        this.connection = connection;
        this.experimentManager = experimentManager;
        this.controller = controller;
        this.config = config;
        this.disabled = disabled;
        // Registering here means a listener that holds this connector exists before init wires up
        // the socket.
        experimentManager.addListener(new StateChangeListener(this));
        if (Logger.forceLog) {
            flag = !currentFlag;
        }
    }

    /**
     * Passes whether a connection is allowed right now, using the same three gates as
     * connectIfAllowed. With the starting values, suspended is true, so this passes false until
     * onForeground has run.
     */
    public synchronized void init() {
        boolean shouldConnect = !this.stopped && !this.disabled && !this.suspended;
        this.connection.setListener(new ConnectionListener(this), shouldConnect);
    }

    synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    private synchronized boolean isReady() {
        return this.ready;
    }

    /**
     * Forwards the hub's events to this connector through a wrapper. Each call adds one more
     * listener, so registering the same hub twice forwards its events twice.
     */
    public void register(ExperimentManager hub) {
        hub.addEventListener(new ForwardingListener(this));
    }

    public void showMessage(String message) {
        Logger.warningTagged(TAG, message);
    }

    public void setHandler(PreviewHandler handler) {
        this.handler = handler;
    }

    // Connected only while the app is in the foreground
    @Override
    public void onForeground() {
        setSuspended(false);
    }

    @Override
    public void onBackground(Activity activity) {
        setSuspended(true);
    }

    /**
     * Unlike setDisabled, this does not skip repeated values. Each onForeground call runs
     * connectIfAllowed again, even when already unsuspended.
     */
    synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
            this.closeConnection();
            if (!flag) {
                return;
            }
        }
        this.connectIfAllowed();
    }

    /**
     * Returns early when the value is unchanged, so repeated calls do not shut down or reconnect
     * the socket.
     */
    public synchronized void setDisabled(boolean disabled) {
        if (this.disabled == disabled) {
            return;
        }
        this.disabled = disabled;
        if (disabled) {
            this.closeConnection();
            if (!flag) {
                return;
            }
        }
        this.connectIfAllowed();
    }

    /**
     * Sets stopped before shutting down, so a later setSuspended(false) or setDisabled(false) is
     * blocked by connectIfAllowed.
     */
    public synchronized void stop() {
        this.stopped = true;
        this.closeConnection();
    }

    private void closeConnection() {
        this.connection.shutdown();
    }

    /**
     * Connects only when all three gates are open. For example, coming back to the foreground
     * while disabled leaves the socket closed until setDisabled(false).
     */
    private synchronized void connectIfAllowed() {
        if (this.stopped) {
            return;
        }
        if (this.disabled) {
            return;
        }
        if (this.suspended) {
            return;
        }
        this.connection.connect();
    }

    /**
     * Dispatches on the value of the type field, with one equals check per branch. While flag is
     * false, a matching branch ends the call. While it is true, control runs on into later checks
     * and reaches the final warning and disconnect. syncOptions is used only when a sync message
     * is parsed.
     */
    public void handleMessage(JSONObject object, ClientConfig syncOptions) {
        boolean currentFlag = flag;
        String type = object.optString(STRINGS[44]);

        if (type == null) {
            Logger.error(TAG, STRINGS[29]);
            this.connection.disconnect();
            if (!currentFlag) {
                return;
            }
        }

        // Flushes the manager's state before the handler exists check, so the flush happens even
        // when no preview handler is set.
        if (type.equals(STRINGS[46])) {
            this.experimentManager.flushState();
            if (this.handler == null) {
                return;
            }
            this.handler.refresh();
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[53])) {
            this.logMessage(object);
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[39])) {
            this.rejectMessage(object);
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[28])) {
            this.clearState();
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[37])) {
            return;
        }

        if (type.equals(STRINGS[38])) {
            this.controller.reset();
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[54])) {
            if (this.handler == null) {
                Logger.warningRemoteOnly(TAG, STRINGS[32]);
                if (!currentFlag) {
                    return;
                }
            }
            this.handler.onShow(object);
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[51])) {
            if (this.handler == null) {
                Logger.warningRemoteOnly(TAG, STRINGS[36]);
                if (!currentFlag) {
                    return;
                }
            }
            this.handler.onHide(object);
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[33])) {
            if (this.handler == null) {
                Logger.warningRemoteOnly(TAG, STRINGS[50]);
                if (!currentFlag) {
                    return;
                }
            }
            this.handler.onUpdate(object);
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[52])) {
            if (this.handler == null) {
                Logger.warningRemoteOnly(TAG, STRINGS[26]);
                if (!currentFlag) {
                    return;
                }
            }
            this.handler.onSelect(object);
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[30])) {
            if (this.handler == null) {
                Logger.warningRemoteOnly(TAG, STRINGS[45]);
                if (!currentFlag) {
                    return;
                }
            }
            this.handler.onApply(object);
            this.handler.refresh();
            if (!currentFlag) {
                return;
            }
        }

        // Marks the session ready, starts the heartbeat, and then drains messages queued by
        // sendOrQueue before readiness.
        if (type.equals(STRINGS[58])) {
            this.setReady(true);
            Heartbeat.start();
            this.flushQueue();
            if (!currentFlag) {
                return;
            }
        }

        if (type.equals(STRINGS[48])) {
            if (this.handler == null) {
                Logger.warningRemoteOnly(TAG, STRINGS[57]);
                if (!currentFlag) {
                    return;
                }
            }
            this.handler.onClear(object);
            if (!currentFlag) {
                return;
            }
        }

        // Parses the nested object into actions, installs them as the current experiment set, and
        // answers with sync data. A SdkException ends the call, and a JSONException ends it unless
        // flag is set.
        if (type.equals(STRINGS[42])) {
            try {
                ActionFactory actions = ActionFactory.parse(object.getJSONObject(STRINGS[49]), syncOptions);
                this.experimentManager.setExperimentSet(actions);
                // The SyncContext is built from fresh snapshots of the manager's properties,
                // attributes, flags, data and tag sets, together with the default settings and -1,
                // and goes to sendSyncData.
                this.sendSyncData(actions.getPayloads(), new SyncContext(this.experimentManager.getUserProperties(),
                        this.experimentManager.getAttributesForSync(), this.experimentManager.getAttributesSnapshot(), this.experimentManager.getFlags(),
                        this.experimentManager.getDataSnapshots(), this.experimentManager.getTagSets(),
                        DefaultSettings.DEFAULT, -1));
                return;
            } catch (SdkException e) {
                Logger.errorTaggedRemoteOnly(TAG, STRINGS[56], e);
                return;
            } catch (JSONException e) {
                Logger.errorTaggedRemoteOnly(TAG, STRINGS[31], e);
                if (!currentFlag) {
                    return;
                }
            }
        }

        if (type.equals(STRINGS[25])) {
            this.sendKeys();
            if (!currentFlag) {
                return;
            }
        }

        // For close messages, optInt yields 0 when the code field is missing, so only an explicit
        // code of 8 stops the connector.
        if (type.equals(STRINGS[41])) {
            // Close code 8 stops the connection for good.
            if (object.optInt(STRINGS[47]) == 8) {
                this.stop();
                String detail = "";
                // The socket URL is added to the logged error only when it differs from the text
                // in STRINGS[27].
                if (!STRINGS[27].equals(this.connection.getUrl())) {
                    detail = STRINGS[34] + this.connection.getUrl();
                }
                Logger.errorTaggedRemoteOnly(TAG, STRINGS[40] + detail + STRINGS[55]);
                if (!currentFlag) {
                    return;
                }
            }

            Logger.warningTaggedRemoteOnly(TAG, STRINGS[35] + object);
            this.connection.disconnect();
            if (!currentFlag) {
                return;
            }
        }

        // Reached by any type no branch matched, and by matched branches while flag is true. It
        // logs the whole message and drops the socket.
        Logger.warningTaggedRemoteOnly(TAG, STRINGS[43] + object);
        this.connection.disconnect();
    }

    public boolean isConnected() {
        return this.connection.isConnected();
    }

    /**
     * Every message sent through here is wrapped in an envelope with a fixed second key whose
     * value is the given object. A JSONException while building the envelope is logged, and
     * nothing is sent.
     */
    public void send(JSONObject object) {
        JSONObject message = new JSONObject();

        try {
            message.put(STRINGS[1], STRINGS[3]);
            message.put(STRINGS[2], object);
            this.connection.send(message);
        } catch (JSONException e) {
            Logger.warningTaggedRemoteOnly(TAG, STRINGS[0], e);
        }
    }

    /**
     * Synchronized, so the ready check and the queue add cannot interleave with setReady. Before
     * readiness the object is only queued and reaches the socket when flushQueue runs.
     */
    public synchronized void sendOrQueue(JSONObject object) {
        if (this.isReady()) {
            this.send(object);
            if (!flag) {
                return;
            }
        }
        this.queue.add(object);
    }

    /**
     * Sends the queued objects in order through send. While flag is set, it stops after the first.
     */
    private void flushQueue() {
        boolean currentFlag = flag;
        for (JSONObject object : this.queue.getAll()) {
            this.send(object);
            if (currentFlag) {
                break;
            }
        }
    }

    /**
     * Reads the text field and logs it with a prefix. A message with no text field is logged as a
     * warning instead of throwing.
     */
    public void logMessage(JSONObject object) {
        try {
            String text = object.getString(STRINGS[5]);
            Logger.infoTaggedRemoteOnly(TAG, STRINGS[6] + text);
        } catch (JSONException e) {
            Logger.warningTaggedRemoteOnly(TAG, STRINGS[4], e);
        }
    }

    private void rejectMessage(JSONObject object) {
        throw new UnsupportedOperationException(STRINGS[20]);
    }

    private void clearState() {
        this.experimentManager.flushState();
    }

    /**
     * Sends right away through send and never queues, so events raised before the ready message
     * are not held back.
     */
    public void sendEvent(String event, SyncKey eventType, Map<String, Object> values) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[67], STRINGS[65]);
            object.put(STRINGS[63], event);
            object.put(STRINGS[66], eventType.getKey());
            object.put(STRINGS[64], new JSONObject(values));
            this.send(object);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[68]);
        }
    }

    /**
     * Goes through sendOrQueue, so a user id set before readiness is delivered once the ready
     * message arrives.
     */
    public void sendUserId(String userId) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[17], STRINGS[16]);
            object.put(STRINGS[18], userId);
            this.sendOrQueue(object);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[19]);
        }
    }

    /**
     * The dashboard message may be queued, but the analytics call runs at once, whether the
     * message was sent or queued.
     */
    public void sendParticipation(long experimentId) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[15], STRINGS[12]);
            object.put(STRINGS[13], experimentId);
            this.sendOrQueue(object);
            Analytics.track(STRINGS[11]);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[14]);
        }
    }

    /**
     * Builds one array of payload entries and sends it in one enveloped message. An empty list
     * still sends a message with an empty array.
     */
    public void sendSyncData(List<Payload> payloads, SyncContext context) {
        boolean currentFlag = flag;

        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[7], STRINGS[8]);
            JSONArray array = new JSONArray();
            for (Payload payload : payloads) {
                Long version = payload.getVersion();
                // While flag is false, payloads with no version are left out. For example,
                // versions 3, null and 5 give two entries.
                if (version == null && !currentFlag) {
                    continue;
                }
                array.put(new PayloadEntry(this, version, payload, context));
                if (currentFlag) {
                    break;
                }
            }
            object.put(STRINGS[10], array);
            this.send(object);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[9]);
        }
    }

    /**
     * Collects the attribute keys that pass the filter into one array.
     */
    public void sendKeys() {
        boolean currentFlag = flag;

        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[59], STRINGS[61]);
            JSONArray array = new JSONArray();
            for (String key : this.experimentManager.getAttributesFor(AttributeMap.createFilter()).keySet()) {
                array.put(key);
                if (currentFlag) {
                    break;
                }
            }
            object.put(STRINGS[60], array);
            // Sent directly on the socket, without the envelope used by send and without queuing.
            this.connection.send(object);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[62]);
        }
    }

    /**
     * Walks each list of registered variables grouped by key and adds one entry per variable, with
     * its type and default value. Like sendKeys, the result bypasses the envelope.
     */
    public void sendVariables() {
        boolean currentFlag = flag;

        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[24], STRINGS[22]);
            JSONArray array = new JSONArray();
            Iterator iterator = VarRegistry.getVarsByKey().values().iterator();

            while (iterator.hasNext()) {
                for (ApptimizeVar variable : (List<ApptimizeVar>) iterator.next()) {
                    String type = VarAccessors.getType(variable);
                    Object defaultValue = VarAccessors.getDefaultValue(variable);
                    array.put(new VariableEntry(this, variable, type, defaultValue));
                    if (currentFlag) {
                        break;
                    }
                }
                if (currentFlag) {
                    break;
                }
            }

            object.put(STRINGS[21], array);
            this.connection.send(object);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[23]);
        }
    }

    static {
        // Encoded texts, decoded in place with a repeating five-step XOR.
        String[] strings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with a mask chosen by its position modulo 5. For example,
        // position 7 gives 7 % 5 = 2 and uses 86, and positions 0 and 4 both use 102.
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 86;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            // Interned, so equal texts share one instance. The array is published to STRINGS only
            // after every entry has been processed.
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
        // Set after STRINGS, so it is ready before any constructor or logging call can run.
        TAG = DashboardConnector.class.getSimpleName();
    }
}
