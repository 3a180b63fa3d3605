/*
 * Turns event builders into requests with increasing times and sequence numbers, then queues them
 * for sending. Times and attributes are stamped on the caller's thread, and the builder is passed
 * to the TaskExecutor. On the executor, dispatchRequest assigns the sequence number, adds the
 * request to the in-memory PendingEventBuffer and hands its JSON to the transport. readBatch and
 * handleResponse work on stored events: a sent batch is deleted, the server response becomes a
 * time-range event, and the buffer is written back in one write session. The sequence number,
 * latest time, pending count and last state are restored from storage by the constructor and
 * guarded by the instance lock. After stop, sendRequest, sendTimestamped and dispatchRequest do
 * nothing.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSyncManager {
    /**
     * Messages and map keys, referred to only by index in the methods below.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };
    private static final String TAG = EventSyncManager.class.getSimpleName();
    private final ExperimentSource database;
    private final DataProvider transport;
    private final AttributeStore attributeStore;
    private final TaskExecutor executor;
    /**
     * Provides the logger, whose check() most methods call first, and the config that receives
     * sequence mismatch reports.
     */
    final ClientConfig services;
    private volatile boolean stopped = false;
    /**
     * The last sequence number handed out; incrementSequence gives the next request this value
     * plus one.
     */
    private long sequenceNumber;
    /**
     * The last time stamped on a request; applyTimes never hands out a time at or below it.
     */
    private long latestTime;
    /**
     * The number of events believed to be waiting in storage plus the buffer; 1000 is the cap used
     * by dispatchRequest and handleResponse.
     */
    private int pendingCount;
    /**
     * The sequence number at construction, used only as context in mismatch reports.
     */
    private long startSequence;
    private final PendingEventBuffer pendingQueue;
    /**
     * The state of the last queued request, which checkServerState compares against the next one.
     */
    private Map<String, Object> serverState;
    /**
     * Computed once per process as wall time minus time since boot.
     */
    private static final long clockOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    /**
     * Stays null if the reflective method lookup below fails.
     */
    CountReporter scheduler;
    /**
     * True while the most recently enqueued builder builds to type 14; sendBatch reads it.
     */
    private boolean resetPending = false;
    CountDownLatch readyLatch = new CountDownLatch(1);
    public EventSyncManager(ExperimentSource database, AttributeStore attributeStore, DataProvider transport,
                            SyncTracker tracker, ClientConfig services, PendingEventBuffer pendingQueue,
                            TaskExecutor executor) {
        this.database = database;
        this.attributeStore = attributeStore;
        this.transport = transport;
        this.sequenceNumber = 0;
        this.latestTime = 0;
        this.pendingCount = 0;
        this.services = services;
        this.pendingQueue = pendingQueue;
        this.executor = executor;
        try {
            // The method is looked up by reflection, so a NoSuchMethodException is only logged and
            // the constructor carries on without a scheduler.
            this.scheduler = new CountTask(this).withMethod(strings[28],
                            EventSyncManager.class.getDeclaredMethod("", AbstractBuilder.class, FlushMode.class))
                         .build(services.getLogger());
        } catch (NoSuchMethodException e) {
            Logger.errorTagged(TAG, strings[29], e);
        }

        // The first stored record seeds the counters, so sequence numbers and times continue from
        // the previous run instead of restarting at zero.
        DatabaseSession session = database.getDatabase().openSession();
        try {
            JSONObject info = session.getFirst();
            int count = session.getCount();
            session.setSuccessful();

            // With an empty store, every counter stays 0 and serverState stays null, so
            // checkServerState skips its first comparison.
            if (info != null) {
                this.sequenceNumber = Flags.readSequenceNumber(info);
                this.latestTime = Flags.readTimestamp(info);
                // A copy is wrapped so later changes to the parsed state cannot reach serverState.
                this.serverState = Collections.unmodifiableMap(new HashMap<>(Flags.readState(info)));
                this.pendingCount = count;
            }
        } catch (JSONException e) {
            Logger.errorTagged(TAG, strings[30], e);
        } finally {
            session.endTransaction();
        }
        this.startSequence = sequenceNumber;

        // Registered only after every field is set, so the tracker never sees a half-built
        // manager.
        tracker.track(this);
    }

    /**
     * Same XOR pass as DescriptorCache.decode but with this class's own five keys.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Shuts the buffer down under the same lock the send methods hold, so no dispatch can be in
     * progress while it closes.
     */
    public synchronized void stop() {
        this.stopped = true;
        pendingQueue.shutdown();
    }

    public void start() {
        // A fresh latch is made on every start, so markReady from an earlier run cannot release
        // this one.
        readyLatch = new CountDownLatch(1);
        executor.execute(new StartTask(this));
    }

    public void markReady() {
        readyLatch.countDown();
    }

    /**
     * Runs on the executor thread, after the caller has already stamped the times on the builder.
     */
    private synchronized void dispatchRequest(AbstractBuilder<?, ?> builder, FlushMode flushMode) {
        if (stopped) {
            return;
        }

        services.getLogger().check();

        incrementSequence(builder);

        Flags req = builder.build();
        int type = req.getType();

        // incrementSequence normally makes the two values equal, so a larger built sequence means
        // the builder overrode it; this is reported with the counters for context.
        if (this.sequenceNumber < req.sequence) {
            Map<String, Object> attrs = new HashMap<>();
            attrs.put(strings[25], strings[21]);
            attrs.put(strings[24], this.startSequence);
            attrs.put(strings[19], this.sequenceNumber);
            attrs.put(strings[27], pendingCount);
            attrs.put(strings[20], req.sequence);
            services.getConfig().report(ErrorCode.SEQUENCE_MISMATCH, attrs);
            Logger.error(TAG, strings[26] + attrs);
        }

        // Example: with pendingCount at 1000 and a type 5 request, buildResponse takes the next
        // sequence number, and pendingCount becomes 1001, so later requests are dropped until
        // handleResponse recounts from storage. A type 12 request at 1000 passes through
        // unchanged.
        if (pendingCount == 1000 && type != 12) {
            // At the limit, a count of the pending events is sent in place of the request
            req = buildResponse(pendingCount);
        } else if (pendingCount > 1000) {
            // Too many events pending, the request is dropped
            Logger.info(TAG, strings[23]);
            return;
        }

        checkServerState(req);

        pendingQueue.add(req);

        // Enqueue, but recover gracefully if there is an error
        try {
            // A serialization failure is only logged; the request stays in the buffer and still
            // counts toward pendingCount.
            transport.enqueue(req.toJson());
        } catch (JSONException e) {
            Logger.warning(TAG, strings[22], e);
        }
        pendingCount++;
        this.serverState = req.getState();

        // In DEFERRED mode the buffer is left to flush later, for example when readBatch runs.
        if (flushMode == FlushMode.IMMEDIATE) {
            pendingQueue.flush();
        }
    }

    protected synchronized void enqueueRequest(AbstractBuilder<?, ?> builder, FlushMode flushMode) {
        // The builder is built here only to read its type; the request that is sent is built again
        // in dispatchRequest.
        this.resetPending = builder.build().getType() == 14;

        CryptoUtils.checkSerializable(builder);
        // checkSerializable runs first so the builder is checked before it crosses to the executor
        // thread.
        executor.execute(new DispatchTask(this, builder, flushMode));
    }

    private synchronized void checkServerState(Flags req) {
        services.getLogger().check();

        // A state change is tolerated for the first sequence number and for requests with one
        // particular name; in other cases it is logged remotely and the request still goes on.
        if (serverState != null &&
                !ValueComparator.mapsEqual(req.getState(), serverState) &&
                !req.getName().equals(strings[15]) &&
                req.sequence != 1) {
            Logger.errorRemoteOnly(TAG, strings[14]);
        }
    }

    /**
     * These helpers differ only in the builder they fill and the flush mode: IMMEDIATE flushes the
     * buffer right after queuing, and DEFERRED waits.
     */
    protected synchronized void sendTaggedEvent(String eventName, SyncKey categoryMap, Map<String, Object> attributes) {
        sendRequest(ItemBuilder.builder().setName(eventName).setKey(categoryMap).setProperties(attributes), FlushMode.IMMEDIATE);
    }

    protected synchronized void sendEventMap(final String eventName, final Map<String, Object> attributes) {
        sendRequest(StringMapBuilderImpl.builder().setName(eventName).setProperties(attributes), FlushMode.DEFERRED);
    }

    protected synchronized void sendParticipation(long experimentId) {
        sendRequest(DurationBuilderImpl.builder().setExperimentId(experimentId), FlushMode.IMMEDIATE);
    }

    protected synchronized void sendSnapshot() {
        this.sendRequest(DefaultBuilder.builder(), FlushMode.DEFERRED);
    }

    protected synchronized void sendStatus() {
        this.sendRequest(ConcreteBuilder.builder(), FlushMode.IMMEDIATE);
    }

    protected synchronized void sendDeletion(int n, Set<Long> ids) {
        sendRequest(ExtraBuilder.builder().setVersion(n).setIds(ids), FlushMode.IMMEDIATE);
    }

    /**
     * Records a backward clock jump. The expected time is the old latestTime plus one, and
     * latestTime is then reset to the new wall clock, so the sequence of times restarts from it.
     */
    private synchronized void sendWithTimestamps(long wallClock, long elapsed) {
        if (this.stopped) {
            return;
        }

        TimingBuilderImpl req = TimingBuilderImpl.builder();
        long expectedTime = latestTime + 1;
        req.setTime(wallClock);
        this.latestTime = wallClock;

        req.setElapsed(elapsed);
        req.setClockOffset(clockOffset);

        attachId(req);

        req.setExpectedTime(expectedTime).setActualTime(wallClock);

        enqueueRequest(req, FlushMode.DEFERRED);
    }

    /**
     * The count event takes its own time and the next sequence number, so it is ordered after the
     * request it replaces.
     */
    private synchronized Flags buildResponse(int pending) {
        services.getLogger().check();

        final IntBuilder req = IntBuilder.builder();

        stampCurrentTime(req);

        incrementSequence(req);

        return req.setCount(pending).build();
    }

    /**
     * First and last sequence numbers stay -1 for an empty batch or an unreadable record.
     */
    private synchronized Flags parseResponse(List<JSONObject> batchEvents, HttpURLConnection response) {
        services.getLogger().check();

        long firstSequenceNumber = -1L;
        long lastSequenceNumber = -1;
        try {
            firstSequenceNumber = Flags.readSequenceNumber(batchEvents.get(0));
        } catch (JSONException | IndexOutOfBoundsException e) {
            Logger.errorTagged(TAG, strings[13], e);
        }
        try {
            lastSequenceNumber = Flags.readSequenceNumber(batchEvents.get(batchEvents.size() - 1));
        } catch (JSONException | IndexOutOfBoundsException e) {
            Logger.errorTagged(TAG, strings[11], e);
        }

        long serverTime = -1L;
        // serverTime stays -1 when this header is absent or does not match the format in
        // strings[8].
        final String dateString = response.getHeaderField(strings[12]);
        if (dateString != null) {
            try {
                final SimpleDateFormat format = new SimpleDateFormat(strings[8]);
                serverTime = format.parse(dateString).getTime();
            } catch (ParseException e) {
                Logger.error(TAG, strings[2] + dateString,  e);
                // The missing-date message also follows when the shared counter is set
                if (OpaqueFlags.counter != 0) {
                    Logger.info(TAG, strings[1]);
                }
            }
        } else {
            Logger.info(TAG, strings[1]);
        }

        final TimeRangeBuilderImpl req = TimeRangeBuilderImpl.builder();
        stampCurrentTime(req);
        incrementSequence(req);
        Flags build = req.setServerTime(serverTime).setFirstSequence(firstSequenceNumber).setLastSequence(lastSequenceNumber).build();

        // The new event's sequence number must be greater than every number in the sent batch;
        // otherwise the counters are reported.
        if (lastSequenceNumber >= build.sequence) {
            Map<String, Object> attrs = new HashMap<>();
            attrs.put(strings[10], strings[7]);
            attrs.put(strings[5], this.startSequence);
            attrs.put(strings[4], this.sequenceNumber);
            attrs.put(strings[3], pendingCount);
            attrs.put(strings[6], build.sequence);
            services.getConfig().report(ErrorCode.SEQUENCE_MISMATCH, attrs);
            Logger.error(TAG, strings[9] + attrs);
        }

        return build;
    }

    protected synchronized void sendIdentifiers(Set<Long> deviceIds) {
        sendRequest(SetRequestBuilder.builder().setIds(deviceIds).setAttributes(attributeStore.getAttributesFor(AttributeMap.createFilter())), FlushMode.IMMEDIATE);
    }

    protected synchronized void sendBatch(List<BindingList> events) {
        if (this.resetPending) {
            Logger.debug(TAG, strings[0]);
            if (OpaqueFlags.counter == 0) {
                return;
            }
        }

        sendRequest(SpBuilder.builder().setItems(events), FlushMode.DEFERRED);
    }

    protected synchronized void onBatchSent(List<BindingList> events) {
    }

    /**
     * Times and attributes are applied before enqueueRequest, so they reflect when the caller sent
     * the event, not when the executor ran it.
     */
    protected synchronized void sendRequest(AbstractBuilder<?, ?> builder, FlushMode flushMode) {
        if (this.stopped) {
            return;
        }
        // Stamp the current time and attributes on the builder
        stampCurrentTime(builder);
        enqueueRequest(builder, flushMode);
    }

    /**
     * Uses the wall clock and elapsed time already set on the builder instead of the current
     * clock.
     */
    protected synchronized void sendTimestamped(AbstractBuilder<?, ?> builder, FlushMode flushMode) {
        if (this.stopped) {
            return;
        }
        stampTimes(builder, builder.getWallClock(), builder.getElapsed());
        enqueueRequest(builder, flushMode);
    }

    private synchronized void stampCurrentTime(AbstractBuilder<?, ?> builder) {
        stampTimes(builder, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private synchronized void stampTimes(AbstractBuilder<?, ?> builder, long wallClock, long elapsed) {
        applyTimes(builder, wallClock, elapsed);

        attachId(builder);
    }

    private synchronized void applyTimes(AbstractBuilder<?, ?> builder, long wallClock, long elapsed) {
        // Example: with latestTime 100000 and wallClock 30000, 30000 is at or below 40000, so
        // sendWithTimestamps records the jump and sets latestTime to 30000. The branch below then
        // gives this builder 30001.
        if (wallClock <= latestTime - (60 * 1000)) {
            sendWithTimestamps(wallClock, elapsed);
        }

        builder.setWallClock(wallClock);
        // A wall clock ahead of latestTime is used as is; otherwise, for example latestTime 5000
        // and wallClock 4800, the builder gets 5001.
        if (wallClock > latestTime) {
            builder.setTime(wallClock);
            latestTime = wallClock;
            if (OpaqueFlags.counter != 0) {
                builder.setTime(latestTime + 1);
                latestTime = latestTime + 1;
            }
        } else {
            builder.setTime(latestTime + 1);
            latestTime = latestTime + 1;
        }

        builder.setElapsed(elapsed);
        builder.setClockOffset(clockOffset);
    }

    /**
     * Each stamped request carries the current attributes, filtered through a newly made filter.
     */
    private synchronized void attachId(AbstractBuilder<?, ?> builder) {
        builder.setExtras(attributeStore.getAttributesFor(AttributeMap.createFilter()));
    }

    /**
     * The builder gets the number first and then the counter advances, so both end equal to the
     * new number.
     */
    private synchronized void incrementSequence(AbstractBuilder<?, ?> builder) {
        builder.setSequence(sequenceNumber + 1);
        sequenceNumber++;
    }

    protected synchronized List<JSONObject> readBatch() {
        services.getLogger().check();
        // Flushing first moves buffered events into storage so the batch read below includes them.
        pendingQueue.flush();
        DatabaseSession session = database.getDatabase().openSession();

        List<JSONObject> batchItems = new ArrayList<>();
        try {
            batchItems = session.getAll();
            session.setSuccessful();
        } finally {
            session.endTransaction();
        }
        return batchItems;
    }

    /**
     * Reports nothing pending whenever the logger is disabled, without touching storage.
     */
    protected synchronized boolean hasPending() {
        if (!services.getLogger().isEnabled()) {
            return false;
        }
        return (countPending() != 0);
    }

    protected synchronized int countPending() {
        services.getLogger().check();
        DatabaseSession session = database.getDatabase().openSession();
        int queueSize;
        try {
            queueSize = session.getCount();
            session.setSuccessful();
        } finally {
            session.endTransaction();
        }
        // The total covers both stored events and events still held in the in-memory buffer.
        return queueSize + pendingQueue.size();
    }

    /**
     * The deletion, the response event and the buffer write share one write session, so they
     * commit together or not at all.
     */
    protected synchronized void handleResponse(List<JSONObject> sentBatch, HttpURLConnection response) {
        int counter = OpaqueFlags.counter;
        services.getLogger().check();
        Flags resp = parseResponse(sentBatch, response);
        boolean updated = false;
        SettingsWriter session = database.getDatabase().openWriteSession();
        try  {
            session.delete(sentBatch);
            int actual = session.getCount() + pendingQueue.size();

            // Example: a pendingCount of 50 and a sent batch of 20 should leave 30; any other
            // count is only logged.
            if (actual + sentBatch.size() != this.pendingCount) {
                Logger.warning(TAG, strings[16] + actual + strings[17] + sentBatch.size() + strings[18] + this.pendingCount);
            }

            // Mirrors dispatchRequest: at 1000 the parsed response is swapped for a count event,
            // and above 1000 nothing is added.
            if (actual == 1000) {
                resp = buildResponse(actual);
            } else if (actual > 1000) {
                resp = null;
            }

            if (resp != null) {
                checkServerState(resp);
                pendingQueue.add(resp);
                serverState = resp.getState();
            }

            // The buffer is written into this same session, so its events are committed in the
            // same transaction.
            pendingQueue.writeTo(session);
            session.setSuccessful();
            updated = true;
        } finally {
            session.endTransaction();
            // onCommitted is called only if setSuccessful was reached.
            if (updated) {
                pendingQueue.onCommitted();
            }
            // Recounted from storage in every case, so a drift noticed above does not carry
            // forward.
            this.pendingCount = countPending();
        }

        if (Logger.forceLog) {
            counter++;
            OpaqueFlags.counter = counter;
        }
    }

    // Lets DispatchTask run the private dispatchRequest
    static void dispatch(EventSyncManager manager, AbstractBuilder builder, FlushMode flushMode) {
        manager.dispatchRequest(builder, flushMode);
    }

}
