/*
 * Keeps an EventLog of event ids with timestamps and persists it through a SettingsStore. Each
 * change is also sent through a SessionProxy, together with a checksum of the log state after that
 * change. The constructor wires the store and the proxy and then loads saved values, so a new
 * instance starts with whatever was persisted. Every method that reads or changes the log
 * synchronizes on the instance, which keeps each change and its checksum consistent.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

/**
 * Records events
 */
public class EventRecorder implements SessionTask {
    /**
     * Assigned in the final branch of the static block, at the same moment strings is published.
     */
    static final String tag;
    private ClientConfig config;
    private SettingsStore store;
    /**
     * Built by reflection in the constructor. recordIds and recordAt are registered under
     * strings[2] and strings[3].
     */
    private SessionProxy recorder;

    /**
     * Five strings. Indices 0 and 1 are the dispatch names for marked events and recorded id sets,
     * 2 and 3 are the proxy registration names, and 4 is the error message.
     */
    private static final String[] strings;

    static {
        // Each pass stores one slot and picks the next one. next runs -1, 0, 1, 2, 3, which fills
        // indices 0 through 4 in order, and only the last pass publishes the array and sets tag.
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 77;
                                break;
                            case 1:
                                key = 97;
                                break;
                            case 2:
                                key = 78;
                                break;
                            case 3:
                                key = 127;
                                break;
                            default:
                                key = 108;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int at = limit;
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            strings = decoded;
                            tag = EventRecorder.class.getSimpleName();
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    
    /**
     * The in-memory state that every checksum is computed from.
     */
    EventLog tracker = new EventLog();

    public EventRecorder(final ExperimentSource api,
                         final ClientConfig config) {
        this.config = config;
        // The adapter connects the store's JSON object setting back to this recorder.
        this.store = new SettingsStore(this, api, config);
        this.store
                .register(SettingsStore.jsonObjectSetting,
                new EventStoreAdapter(
                        this));

        try {
            // The methods are looked up by exact parameter types. If the lookup fails, the failure
            // is logged with strings[4] and the constructor still goes on to start.
            this.recorder = new ProxyFactory(this)
                    .register(strings[2], EventRecorder.class.getDeclaredMethod("recordIds", Set.class, long.class))
                    .register(strings[3], EventRecorder.class.getDeclaredMethod("recordAt", long.class, long.class))
                    .create(config.getLogger());
        } catch (NoSuchMethodException e) {
            Logger.error(tag, strings[4], e);
        }

        // Loads persisted values, so the log reflects saved state as soon as the constructor
        // returns.
        this.start();
    }

    /**
     * Returns an Adler-32 checksum over the tracked entries.
     */
    @Override
    public synchronized long getChecksum() {
        // Mixes the map checksum first and the normalized last-update time second. Swapping the
        // two calls gives a different value.
        final Adler32 adler32 = new Adler32();
        CryptoUtils.updateWithLong(adler32, CryptoUtils.mapChecksum(tracker.getEntries()));
        CryptoUtils.updateWithLong(adler32, CryptoUtils.normalizeNumber(tracker.getLastUpdate()));
        return adler32.getValue();
    }

    @Override
    public void stop() {
        // The logger is flushed before the delayed save is scheduled.
        config.getLogger().flush();
        store.saveDelayed();
    }

    @Override
    public void pause() {
        // Records a checkpoint with the checksum of the current log, after flushing the logger.
        config.getLogger().flush();
        recorder.checkpoint(getChecksum());
    }

    @Override
    public synchronized void start() {
        store.loadValues();
        return;
    }

    /**
     * Record a set of events
     *
     * @param snapshot snapshot to record
     */
    protected synchronized void recordEvent(ExperimentSnapshot snapshot) {
        // A null snapshot is passed on as a null id set, stamped with the current time.
        recordIds(snapshot == null ? null : snapshot.getRecipeIds(), System.currentTimeMillis());
    }

    /**
     * Dispatches only when the tracker reports a change. The checksum is computed after the
     * update, so it describes the state the arguments produce.
     */
    private synchronized void recordIds(Set<Long> recipeIds, long ts) {
        if (tracker.recordIds(recipeIds, ts)) {
            recorder.dispatch(strings[1], getChecksum(), new Object[]{recipeIds, ts});
        }
    }

    /**
     * Marks an event with the current time; returns whether it was recorded.
     */
    protected synchronized boolean markIfAbsent(long eventId) {
        // Uses the wall-clock time in milliseconds as the timestamp.
        return recordAt(eventId, System.currentTimeMillis());
    }

    /**
     * Returns the tracker's result unchanged. A dispatch under strings[0] happens only when that
     * result is true.
     */
    private synchronized boolean recordAt(final long eventId, long ts) {
        boolean containsEvent = tracker.markIfAbsent(eventId, ts);
        if (containsEvent) {
            recorder.dispatch(strings[0], getChecksum(), new Object[]{eventId, ts});
        }
        return containsEvent;
    }

    /**
     * True if it contains the supplied eventId
     */
    protected synchronized boolean contains(long eventId) {
        // Reads only the tracker and never dispatches.
        return tracker.contains(eventId);
    }

    /**
     * Returns whatever map the tracker hands back, under this instance's lock.
     */
    protected  synchronized Map<Long ,Long> getEntries() {
        return tracker.getEntries();
    }
}
