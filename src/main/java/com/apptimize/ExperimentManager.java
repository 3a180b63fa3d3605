/*
 * Coordinates client-side experiment state: an ExperimentRegistry computes the current assignment
 * and snapshot, and this class routes refreshes, enrollments, metrics and events into the event
 * log, timing tracker, event recorder and flusher. The constructor wires the collaborators, loads
 * cached forced experiment ids and runs an initial refresh. Each refresh builds a SyncContext from
 * attributes, flags, tags and data snapshots and hands it to the registry with a completion
 * runnable. Most state is guarded by the instance monitor, while listener lists are copy-on-write
 * so they can be iterated outside it. Once shutdown sets closed, most entry points return early.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ExperimentManager {
    /**
     * Lookup table used by position for log messages, map keys and reflective names, so entries
     * must keep their indices; the static initializer below rewrites every entry once at class
     * load, before any instance code reads one.
     */
    private static final String[] STRINGS = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
    };

    static {
        // Runs during class initialization, so each slot is replaced in place before the
        // constructor or any static caller can see it.
        for (int index = 0; index < STRINGS.length; index++) {
            STRINGS[index] = decode(STRINGS[index]);
        }
    }

    static final String TAG = ExperimentManager.class.getSimpleName();
    /**
     * Built inside the constructor after the other collaborators are assigned, and it receives
     * this manager, so it sees a partly constructed instance.
     */
    private final ExperimentRegistry registry;
    private final ExperimentStore store;
    final EventSyncManager eventLog;
    private final DataProvider dataProvider;
    private final TimingTracker timingTracker;
    private final AttributeStore attributeStore;
    private final EventRecorder eventRecorder;
    private final String apiKey;
    private final UserProperties userProperties;
    private final Context appContext;
    private final boolean reflectionEnabled;
    final EventFlusher flusher;
    private Apptimize.OnExperimentRunListener experimentRunListener;
    /**
     * Volatile because several entry points, such as activateExperiment and trackMetric, read it
     * before taking the lock and must see a shutdown made on another thread.
     */
    volatile boolean closed = false;
    private ClientConfig config;
    final boolean sandbox;
    /**
     * Copy-on-write lists allow listeners to be added or removed while another thread iterates
     * them without holding the monitor.
     */
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    List<DataListener> dataListeners = new CopyOnWriteArrayList<>();
    private List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * Forced experiment ids; seeded from the cached container when one exists, passed to every
     * registry refresh and record call, and written back by persistOverrides.
     */
    private final Set<Long> forcedExperiments;
    /**
     * Ids already handled by enroll or activateExperiment in the current refresh cycle;
     * applyRefresh clears it, so participation is sent again after each refresh.
     */
    private final Set<Long> enrolledExperiments = new HashSet<>();
    /**
     * Both reflective methods are set by initReflection, and notifyPlugin acts only when both are
     * non-null.
     */
    private Method trackMethod = null;
    private Method enrolledMethod = null;
    private Session clock;
    private CountReporter countReporter;
    private final FlagStore flagStore;
    private final TagIndex tagIndex;
    /**
     * Runs run-listener and record tasks on the callbacks executor instead of the calling thread.
     */
    private final TaskExecutor dispatcher;
    /**
     * Running total kept by accumulateCount; when the sum returns to zero the registry is reset.
     */
    private int pendingCount = 0;

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the input string is not changed.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five characters, so index 0 and index 5 share a mask; since
            // XOR is its own inverse, applying the same routine twice gives back the input.
            switch (index % 5) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 111;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Holds the monitor while submitting, so the submission is ordered with other synchronized
     * work on this manager.
     */
    final synchronized void submitRefreshTask() {
        SdkExecutors.background.submit(new RefreshRunnable(this));
    }

    final synchronized void submitProcessedNotification() {
        SdkExecutors.background.submit(new ReportRunnable(this));
    }

    /**
     * Assigns every collaborator before initReflection and the registry are set up, then attaches
     * the flusher, sets the result handler and loads cached forced ids before the closing refresh,
     * because that refresh uses the registry and forcedExperiments.
     */
    public ExperimentManager(ExperimentStore experimentStore, EventSyncManager eventSyncManager,
                             DataProvider dataProvider,
                             TimingTracker timingTracker,
                             AttributeStore attributeStore,
                             FlagStore flagStore,
                             TagIndex tagIndex,
                             EventRecorder eventRecorder,
                             final Apptimize.OnExperimentRunListener experimentRunListener,
                             List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                             UserProperties userProperties, String deviceId, String applicationKey,
                             Map<String, Object> initialAttrs,
                             Map<String, Object> initialOverrides,
                             ExperimentSource source, ExperimentSource networkSource,
                             ExperimentSink scheduler,
                             EventFlusher flusher, Context context,
                             ClientConfig config, Session clock, boolean sandbox,
                             boolean reflectionEnabled) {
        this.store = experimentStore;
        this.eventLog = eventSyncManager;
        this.dataProvider = dataProvider;
        this.timingTracker = timingTracker;
        this.attributeStore = attributeStore;
        this.flagStore = flagStore;
        this.tagIndex = tagIndex;
        this.eventRecorder = eventRecorder;
        this.userProperties = userProperties;
        this.apiKey = applicationKey;
        this.flusher = flusher;
        this.appContext = context;
        this.config = config;
        this.experimentRunListener = experimentRunListener;
        // A null list is accepted; its elements are copied into the copy-on-write list, so later
        // add and remove calls change only this manager's list.
        if (processedListeners != null)
            this.processedListeners.addAll(processedListeners);
        this.sandbox = sandbox;
        this.clock = clock;
        this.dispatcher = new TaskExecutor(SdkExecutors.callbacks);
        this.reflectionEnabled = reflectionEnabled;
        initReflection();
        try {
            // If the reflective lookup fails, the error is logged and countReporter is left null.
            this.countReporter = new CountTask(this).withMethod(STRINGS[24], ExperimentManager.class.getDeclaredMethod("", Integer.class)).build(config.getLogger());
        } catch (NoSuchMethodException e) {
            Logger.errorTagged(TAG, STRINGS[25], e);
        }
        // Registered before the registry exists, so tag changes reach this manager from the start.
        tagIndex.addListener(new SnapshotListener(this));
        // The sources go to the registry in a fixed order: the count provider, the source tags,
        // then the scheduler sink.
        List<Object> dataSources = new ArrayList<>();
        dataSources.add(new CountProvider(clock));
        dataSources.add(tagIndex.getSourceTags());
        dataSources.add(scheduler);
        registry = new ExperimentRegistry(experimentStore, source, networkSource, dataSources, this, clock, flagStore, applicationKey, deviceId, config, tagIndex.getDispatcher());
        flusher.attach(this);
        registry.setResultHandler(new ResultHandler(this));
        // A cached container lets forced ids survive restarts; without one the manager starts with
        // an empty forced set.
        final Container cached = experimentStore.load();
        if (cached != null) {
            this.forcedExperiments = cached.getForcedIds();
            Logger.infoTagged(TAG, STRINGS[26] + this.forcedExperiments.toString());
            if (DebugFlags.VERBOSITY != 0) {
                Logger.forceLog = !Logger.forceLog;
            }
        } else {
            this.forcedExperiments = new HashSet<>();
        }
        // Runs the first refresh with the caller's initial attributes and overrides before the
        // constructor returns.
        refresh(initialAttrs, initialOverrides);
    }

    synchronized void refresh(Map<String, Object> initialAttrs, Map<String, Object> initialOverrides) {
        // Same as refreshWithCallback, but the completion callback is a NoOpRunnable.
        refreshWithCallback(initialAttrs, initialOverrides, new NoOpRunnable(this));
    }

    private synchronized void refreshWithCallback(Map<String, Object> initialAttrs, Map<String, Object> initialOverrides, Runnable callback) {
        // With short-circuit evaluation, the overrides comparison is not evaluated when the
        // attributes comparison already returns true.
        final boolean changed = attributeStore.changed(AttributeType.ATTRIBUTES, initialAttrs)
                || attributeStore.changed(AttributeType.OVERRIDES, initialOverrides);
        // Read once, so the registry and the completion runnable both see the same timing result.
        final RefreshResult result = timingTracker.currentResult();
        registry.refresh(result, forcedExperiments, createSnapshot(),
                new RefreshCompletionRunnable(this, changed, result, callback));
    }

    synchronized void finishRefresh(boolean changed, RefreshResult result) {
        // Records the current snapshot when one exists, resends enrolled identifiers only when
        // attributes or overrides changed, and flushes at once when the result is newer than the
        // tracker time or events are pending.
        Logger.verbose(TAG, STRINGS[17]);
        ExperimentSnapshot currentSnapshot = getCurrentSnapshot();
        if (currentSnapshot != null) {
            this.eventRecorder.recordEvent(currentSnapshot);
        }
        if (changed) {
            this.eventLog.sendIdentifiers(getEnrolledIds());
        }
        // Example: a result timestamp of 2000 against a tracker time of 1500 forces flushNow even
        // with no pending events.
        if (result.getTimestamp() > timingTracker.getTime() || eventLog.hasPending()) {
            flusher.flushNow();
        }
    }

    synchronized void recordEvent(ActionFactory experimentSet, String name, String type, boolean flag) {
        if (this.closed) {
            return;
        }
        // Each call passes a fresh SyncContext, so the registry records against the attributes and
        // flags held at this moment.
        this.registry.record(experimentSet, name, type, flag, this.timingTracker.currentResult(), this.forcedExperiments, createSnapshot());
    }

    void recordEventAsync(ActionFactory experimentSet, String name, String type, boolean flag) {
        // Only queues the work; the synchronized recording happens on the callbacks executor
        // thread, so the caller does not block on the monitor.
        dispatcher.execute(new RecordTask(this, experimentSet, name, type, flag));
    }

    public synchronized void trackEvent(ActionFactory experimentSet, String name, String type) {
        if (closed)
            return;
        registry.recordSimple(experimentSet, name, type, timingTracker.currentResult(), forcedExperiments, createSnapshot());
    }

    public synchronized void setExperimentSet(ActionFactory experimentSet) {
        if (this.closed)
            return;
        registry.setExperimentSet(experimentSet);
    }

    public synchronized void flushState() {
        if (closed)
            return;
        registry.flush();
    }

    synchronized void applyRefresh(boolean forced, RefreshResult result) {
        // Clearing the local enrolled set lets enroll and activateExperiment send participation
        // again for the new assignment.
        enrolledExperiments.clear();
        // A forced refresh sends the deletion with version -1; a normal one uses the version of
        // the current assignment.
        if (forced) {
            eventLog.sendDeletion(-1, getEnrolledIds());
        }
        if (!forced || DebugFlags.VERBOSITY != 0) {
            eventLog.sendDeletion(getCurrentAssignment().getExperiment().getVersion(), getEnrolledIds());
        }
        eventRecorder.recordEvent(getCurrentSnapshot());
        timingTracker.record(result.getStart(), result.getEnd());
        Map<String, Object> latest;
        try {
            // If reading user properties throws, an empty map is compared instead, so the refresh
            // still finishes.
            latest = this.userProperties.getAll();
        } catch (RuntimeException e) {
            Logger.error(TAG, STRINGS[16], e);
            latest = new HashMap<>();
        }
        if (attributeStore.changed(AttributeType.USER_PROPERTIES, latest)) {
            eventLog.sendIdentifiers(getEnrolledIds());
        }
        // After the flush is scheduled, follow-up refresh and processed-listener work is queued on
        // the background executor.
        this.flusher.scheduleFlush();
        submitRefreshTask();
        submitProcessedNotification();
    }

    final synchronized SyncContext createSnapshot() {
        int version;
        // Version 0 stands for no published assignment; otherwise the assignment's experiment
        // version is used.
        final Container published = getCurrentAssignment();
        if (published != null)
            version = getCurrentAssignment().getExperiment().getVersion();
        else
            version = 0;
        // Note that the second argument comes from getAttributesForSync, which returns the
        // overrides, and the third from getAttributesSnapshot, which returns the defaults.
        return new SyncContext(this.userProperties, getAttributesForSync(), getAttributesSnapshot(),
                getFlags(), getDataSnapshots(), getTagSets(), this.clock.getConfig(), version);
    }

    public synchronized void forceEnroll(Long experimentId) {
        if (closed)
            return;
        // Adding an id that is already present changes nothing, but the refresh and persist still
        // run.
        forcedExperiments.add(experimentId);
        // Empty maps leave stored attributes and overrides as they are, so only the forced set
        // differs for the registry.
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistOverrides();
    }

    public synchronized void removeOverride(Long experimentId) {
        if (closed)
            return;
        forcedExperiments.remove(experimentId);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistOverrides();
    }

    public synchronized void clearOverrides() {
        if (closed)
            return;
        forcedExperiments.clear();
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistOverrides();
    }

    public synchronized void addListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public synchronized void addEventListener(EventListener sink) {
        eventListeners.add(sink);
    }

    /**
     * Needs a stored container; with none it logs and returns, and the forced ids then live only
     * in memory until a later call finds one.
     */
    public synchronized void persistOverrides() {
        if (closed)
            return;
        final Container published = store.load();
        if (published == null) {
            Logger.error(TAG, STRINGS[6]);
            return;
        }
        // Builds an updated container with the current forced set and saves it in place of the
        // loaded one.
        final Container updated = published.withForced(forcedExperiments);
        store.save(updated);
    }

    public synchronized void persistAttributes() {
        if (closed)
            return;
        final Container published = store.load();
        if (published == null) {
            Logger.error(TAG, STRINGS[23]);
            return;
        }
        // Saves the store's modified attributes into a copy of the stored container; like
        // persistOverrides it does nothing without a stored container.
        final Container updated = published.withAttributes(attributeStore.getModified());
        store.save(updated);
    }

    public synchronized Long getCurrentId() {
        // Reads the persisted container, not the registry, so it reflects what was last saved.
        Container published = this.store.load();
        if (published == null)
            return null;
        return published.getActiveId();
    }

    /**
     * Not synchronized as a whole; only the registry reset takes the monitor.
     */
    private void accumulateCount(Integer num) {
        Logger.debug(TAG, STRINGS[15] + num);
        // When the config logger is off, the count goes to the count reporter instead.
        if (!this.config.getLogger().isEnabled()) {
            this.countReporter.report(STRINGS[13], num);
            if (DebugFlags.VERBOSITY == 0) {
                return;
            }
        }
        this.pendingCount += num;
        Logger.debug(TAG, STRINGS[14] + this.pendingCount);
        // Example: a pending total of 2 followed by a count of -2 gives 0, which resets the
        // registry.
        if (this.pendingCount == 0) {
            synchronized (this) {
                this.registry.reset();
            }
        }
    }

    public void attachSource(ListenerSource source) {
        // The source gets a SourceListener bound to this manager.
        source.attach(new SourceListener(this));
    }

    public void queueEvents(List<BindingList> eventList) {
        if (closed)
            return;
        // Passed straight to the event log without taking the monitor.
        eventLog.sendBatch(eventList);
    }

    public void removeQueuedEvents(List<BindingList> eventList) {
        if (closed)
            return;
        eventLog.onBatchSent(eventList);
    }

    public KeyedAction getVariable(String key) {
        if (closed)
            return null;
        // Captured inside the lock and used in the finally block, so listeners hear of the lookup
        // after the lock is released, even when the method has already returned a value.
        Long experimentId = null;
        try {
            synchronized (this) {
                ExperimentSnapshot currentSnapshot = this.getCurrentSnapshot();
                if (currentSnapshot != null) {
                    experimentId = currentSnapshot.getIdsByName().get(key);
                    // Plain actions take precedence over object actions for the same key.
                    KeyedAction keyedAction = currentSnapshot.getActions().get(key);
                    if (keyedAction != null) {
                        return keyedAction;
                    } else {
                        KeyedAction keyedSubject = currentSnapshot.getObjectActions().get(key);
                        if (keyedSubject != null) {
                            if (keyedSubject instanceof ObjectAction) {
                                Logger.debugTagged(TAG, STRINGS[19] + Action.describe(key) + STRINGS[22]);
                                if (DebugFlags.VERBOSITY != 0) {
                                    Logger.debugTagged(TAG, STRINGS[21] + Action.describe(key) + STRINGS[20]);
                                }
                            } else {
                                Logger.debugTagged(TAG, STRINGS[21] + Action.describe(key) + STRINGS[20]);
                            }
                        }
                        return keyedSubject;
                    }
                }
                // Reached when no snapshot exists; the finally block then finds no id and sends
                // nothing.
                return null;
            }
        } finally {
            // Listeners are told whenever the key maps to an experiment id, even if neither action
            // map holds the key and null is returned.
            if (experimentId != null) {
                notifyEnrolled(experimentId);
            }
        }
    }

    private void notifyEnrolled(long experimentId) {
        // Iterates the copy-on-write list without the monitor, so listener code cannot block other
        // threads on this manager.
        Iterator<EventListener> iterator = eventListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().sendParticipation(experimentId);
            if (DebugFlags.VERBOSITY != 0) {
                return;
            }
        }
    }

    private void notifyEvent(String markName, SyncKey key, Map<String, Object> map) {
        Iterator<EventListener> iterator = eventListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().send(markName, key, map);
            if (DebugFlags.VERBOSITY != 0) {
                return;
            }
        }
    }

    private synchronized void notifyExperimentRun(Long id, boolean isUser) {
        // Works only when a snapshot exists and its experiment is an ActionFactory that knows the
        // id.
        ExperimentSnapshot session = this.getCurrentSnapshot();
        if (session == null) return;

        ExperimentBase experiment = session.getExperiment().getExperiment();
        if (experiment instanceof ActionFactory) {
            ExperimentRecord event = ((ActionFactory) experiment).find(id);

            // The plugin is notified synchronously and only for user runs, while the run listener
            // is fired later through the dispatcher.
            if (isUser && event != null) {
                notifyPlugin(event);
            }
            if (experimentRunListener != null && event != null) {
                this.dispatcher.execute(new RunTask(this, event, isUser));
            }
        }
    }

    void fireRunListener(ExperimentRecord experiment, boolean initial) {
     Apptimize.OnExperimentRunListener listener;
     // The listener is read under the monitor but invoked outside it, so listener code may call
     // back into this manager without holding the lock.
     synchronized (this) {
       listener = experimentRunListener;
     }
     if (listener != null) {
       listener.onExperimentRun(experiment.getName(), experiment.getType(), initial);
     }
    }

    /**
     * Only keys found in the plain action map enroll; a key that exists only among the object
     * actions returns without effect.
     */
    public synchronized void enroll(String key) {
        if (this.closed) {
            return;
        } else {
            ExperimentSnapshot session = this.getCurrentSnapshot();
            if (session == null) {
                return;
            } else {
                Long experimentId = session.getIdsByName().get(key);
                if (experimentId == null) {
                    return;
                } else if (session.getActions().containsKey(key)) {
                    // The run notification fires on every call, with the isUser flag taken from
                    // markIfAbsent, while participation is sent only the first time in a refresh
                    // cycle.
                    notifyExperimentRun(experimentId, this.eventRecorder.markIfAbsent(experimentId));
                    // Set.add returns false for an id already handled, so duplicate calls skip
                    // marking, participation and the flush.
                    if (this.enrolledExperiments.add(experimentId)) {
                        this.timingTracker.markEnrolled(experimentId);
                        this.eventLog.sendParticipation(experimentId);
                        this.flusher.scheduleFlush();
                    }
                }
            }
        }
    }

    /**
     * The closed check runs without the lock and relies on the volatile field.
     */
    public void activateExperiment(long id) {
        if(closed) {
            Analytics.log(STRINGS[33] + id);
            return;
        }
        Analytics.log(STRINGS[32] + id);
        synchronized (this) {
            // An id already handled this cycle only repeats the run notification, with isUser
            // false, when the registry still counts it as enrolled.
            if (!this.enrolledExperiments.add(id)) {
                Analytics.logValue(STRINGS[30], id);
                if (this.getEnrolledIds().contains(id)) {
                    Analytics.logValue(STRINGS[34], id);
                    this.notifyExperimentRun(id, false);
                }
                return;
            }
        }
        // The lock is released between the two blocks; the finally block notifies enrolled
        // listeners outside the lock even if the inner work throws.
        try {
            synchronized (this) {
                this.timingTracker.markEnrolled(id);
                // Participation and the exposure mark happen only when the registry counts the id
                // as enrolled, but the flush is scheduled either way.
                if (this.getEnrolledIds().contains(id)) {
                    Analytics.logValue(STRINGS[31], id);
                    this.eventLog.sendParticipation(id);
                    boolean exposure = this.eventRecorder.markIfAbsent(id);
                    this.notifyExperimentRun(id, exposure);
                }
                this.flusher.scheduleFlush();
            }
        } finally {
            this.notifyEnrolled(id);
        }
    }

    public void trackMetric(String key, double value) {
        if (closed)
            return;
        synchronized (this) {
            // Adds the value to the metric, sends it as a tagged custom event and notifies
            // listeners, all while holding the monitor.
            this.timingTracker.addMetric(key, value);
            Map<String, Object> additional = new HashMap<>();
            additional.put(STRINGS[35], value);
            this.eventLog.sendTaggedEvent(key, SyncKey.CUSTOM, additional);
            notifyEvent(key, SyncKey.CUSTOM, additional);
            flusher.scheduleFlush();
        }
    }

    public void logEvent(String key) {
        if (closed)
            return;
        synchronized (this) {
            // Counts one occurrence and sends a custom event with no extra values.
            timingTracker.addMetric(key, 1.0);
            Map<String, Object> additional = new HashMap<>();
            eventLog.sendTaggedEvent(key, SyncKey.CUSTOM, additional);
            notifyEvent(key, SyncKey.CUSTOM, additional);
            flusher.scheduleFlush();
        }
    }

    public void logTrackedEvent(String type, SyncKey key, Map<String, Object> additional) {
        if (closed)
            return;
        // Rejects a null type before any listener or metric work is done.
        if (type == null) {
            throw new NullPointerException(STRINGS[18]);
        }
        // Listeners are notified before the monitor is taken.
        this.notifyEvent(type, key, additional);
        synchronized (this) {
            // System and internal events are logged but never counted as metrics; other kinds
            // count 1.0 under the kind's prefix plus the key from buildEventKey.
            if (key != SyncKey.SYSTEM && key != SyncKey.INTERNAL) {
                this.timingTracker.addMetric(key.getV3Prefix() + buildEventKey(type, key, additional), 1.0);
            }
            this.eventLog.sendTaggedEvent(type, key, additional);
            flusher.scheduleFlush();
        }
    }

    /**
     * Only interaction and screen events get a composed key; for other kinds the passed key is
     * returned as is. For those two kinds the result is built only from values in the map, so the
     * passed key is not part of it.
     */
    private static String buildEventKey(String key, SyncKey data, Map<String, Object> additional) {
        if (data != SyncKey.INTERACTION && data != SyncKey.SCREEN) {
            return key;
        }
        // Parts are appended left to right, and a separator is added only when something is
        // already in the string.
        String string = "";
        if (additional.containsKey(STRINGS[46])) {
            string = string + additional.get(STRINGS[37]);
        }
        boolean checkSecondKind = true;
        if (STRINGS[49].equals(additional.get(STRINGS[36]))) {
            checkSecondKind = false;
            if (additional.containsKey(STRINGS[42])) {
                if (string.length() > 0)
                    string += STRINGS[39];
                string += additional.get(STRINGS[44]);
                checkSecondKind = DebugFlags.VERBOSITY != 0;
            }
        }
        if (checkSecondKind && STRINGS[40].equals(additional.get(STRINGS[50])) && additional.containsKey(STRINGS[51])) {
            if (string.length() > 0)
                string += STRINGS[38];
            string += additional.get(STRINGS[48]);
        }
        // Without the last lookup key, whatever has been composed so far is returned, which may be
        // empty.
        if (!additional.containsKey(STRINGS[47])) {
            return string;
        }
        if (string.length() > 0) {
            string = string + STRINGS[43] + additional.get(STRINGS[41]) + "";
            if (DebugFlags.VERBOSITY == 0) {
                return string;
            }
        }
        // With nothing composed earlier, the result is that last value alone; a null value becomes
        // the text "null" through string concatenation.
        string = string + additional.get(STRINGS[45]);
        return string;
    }

    public void recordMapEvent(String type, Map<String, Object> values) {
        if (closed)
            return;
        synchronized (this) {
            // Sends the map as is, with no metric update and no listener notification.
            eventLog.sendEventMap(type, values);
            flusher.scheduleFlush();
        }
    }

    public void trackNamedEvent(String key) {
        if (closed)
            return;
        Map<String, Object> additional = new HashMap<>();
        // Listeners are notified before the monitor is taken, unlike logEvent, which notifies them
        // under the lock.
        notifyEvent(key, SyncKey.CUSTOM, additional);
        synchronized (this) {
            this.timingTracker.addMetric(key, 1.0);
            this.eventLog.sendTaggedEvent(key, SyncKey.CUSTOM, additional);
            flusher.scheduleFlush();
        }
    }

    public void setMetric(String mark, double value) {
        if (closed)
            return;
        synchronized (this) {
            // Uses putMetric where the other event methods use addMetric, and sends the value
            // under its own map key.
            this.timingTracker.putMetric(mark, value);
            Map<String, Object> additional = new HashMap<>();
            additional.put(STRINGS[27], value);
            this.eventLog.sendTaggedEvent(mark, SyncKey.CUSTOM, additional);
            this.notifyEvent(mark, SyncKey.CUSTOM, additional);
            flusher.scheduleFlush();
        }
    }

    public void uploadResults() {
        if (closed)
            return;
        Container experiments;
        List<?> results;
        Map<String, Object> tags;
        Map<String, Object> finalTags;
        RefreshResult snapshot;
        long time;
        List<JSONObject> pending;
        // Gathers everything under the lock, then runs the upload without holding it, so other
        // calls are not blocked while the request runs.
        synchronized (this) {
            experiments = registry.current();
            if (experiments == null) {
                Logger.info(TAG, STRINGS[11]);
                return;
            }
            snapshot = timingTracker.currentResult();
            tags = attributeStore.getModified();
            finalTags = attributeStore.getOverrides();
            time = timingTracker.getTime();
            pending = eventLog.readBatch();
            results = experiments.getExperiment().getItems();
            // Nothing is uploaded when the current experiment has no items.
            if (results == null || results.size() == 0) {
                Logger.info(TAG, STRINGS[12]);
                return;
            }
        }
        HttpURLConnection connection = flusher.upload(results, experiments, snapshot, tags, finalTags, time, pending, getCurrentSnapshot());
        // Only when a connection comes back are the timing snapshot applied and the response
        // handled, using the same pending batch read inside the lock.
        if(connection != null) {
            timingTracker.apply(snapshot);
            eventLog.handleResponse(pending, connection);
        }
    }

    public synchronized void shutdown() {
        // Set first, so entry points that check closed start returning early before the components
        // are stopped.
        closed = true;
        this.eventLog.stop();
        this.timingTracker.stop();
        this.flusher.stop();
    }

    public synchronized List<Clause> getExperiments() {
        // Returns a new empty list when closed or when no snapshot exists; otherwise it returns
        // the snapshot's own clause list.
        if (closed) {
            return new ArrayList<>();
        }
        ExperimentSnapshot snapshot = this.registry.snapshot();
        if (snapshot == null) {
            return new ArrayList<>();
        }
        return snapshot.getClauses();
    }

    public synchronized Container getCurrentAssignment() {
        return this.registry.current();
    }

    public synchronized void setAttribute(String key, Object value) {
        setScopedAttribute(AttributeType.ATTRIBUTES, key, value);
    }

    public synchronized void setScopedAttribute(AttributeType type, String key, Object value) {
        // Wraps the single key and value in an AttributeTask map and goes through setAttributes.
        setAttributes(type, new AttributeTask(this, key, value));
    }

    public synchronized void setAttributes(AttributeType type, Map<String, Object> map) {
        if (closed)
            return;
        // Refreshes only when the values changed and the current experiment is an ActionFactory;
        // the refresh passes empty maps and finishes with a ScopeTask.
        if (attributeStore.changed(type, map)) {
            Container current = registry.current();
            if (current == null || !(current.getExperiment() instanceof ActionFactory))
                return;
            refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new ScopeTask(this));
        }
    }

    public synchronized void clearAttributes(AttributeType type) {
        if (closed)
            return;
        // Clears unconditionally and, unlike setAttributes, refreshes without checking whether
        // anything changed.
        attributeStore.clear(type);
        Container current = registry.current();
        if (current == null || !(current.getExperiment() instanceof ActionFactory))
            return;
        refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new ScopeTask(this));
    }

    private synchronized void initReflection() {
        // A missing class is logged at info level; a missing method is logged as an error. If the
        // second lookup fails, trackMethod stays set and enrolledMethod stays null, so
        // notifyPlugin does nothing.
        try {
            final Class<?> apptimizeClass = Class.forName(STRINGS[54]);
            trackMethod = apptimizeClass.getDeclaredMethod(STRINGS[52], String.class, Map.class);
            enrolledMethod = apptimizeClass.getDeclaredMethod(STRINGS[57], String.class, String[].class);
            Logger.infoTagged(TAG, STRINGS[53]);
        } catch (ClassNotFoundException e) {
            Logger.infoTagged(TAG, STRINGS[55]);
        } catch (NoSuchMethodException e) {
            Logger.errorTagged(TAG, STRINGS[56]);
        }
    }

    public synchronized void notifyPlugin(ExperimentRecord experiment) {
        if (trackMethod != null && enrolledMethod != null && reflectionEnabled) {
            try {
                String sceneId = STRINGS[2];
                String trackingType = experiment.getName();
                String trackingMark = experiment.getType();
                Map<String, Object> props = new HashMap<>();
                props.put(STRINGS[5], experiment.getName());
                props.put(STRINGS[0], experiment.getType());
                props.put(STRINGS[3], trackingType + "" + trackingMark);
                // Both methods are invoked with a null receiver, so they are called as static
                // methods.
                trackMethod.invoke(null, sceneId, props);
                Map<String, ApptimizeTestInfo> tests = getTestInfos();
                ArrayList<String> enrolled = new ArrayList<>();
                // Collects each test the user has participated in as its test name followed by its
                // variant name.
                for (String testName : tests.keySet()) {
                    ApptimizeTestInfo info = tests.get(testName);
                    if (info.userHasParticipated()) {
                        enrolled.add(info.getTestName() + "" + info.getEnrolledVariantName());
                    }
                    if (DebugFlags.VERBOSITY != 0) {
                        break;
                    }
                }
                enrolledMethod.invoke(null, sceneId, enrolled.toArray(new String[enrolled.size()]));
            } catch (IllegalAccessException e) {
                Logger.errorTagged(TAG, STRINGS[4]);
            } catch (InvocationTargetException e) {
                Logger.errorTagged(TAG, STRINGS[1]);
            }
        }

    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        // Returns an unmodifiable map, empty when there is no assignment or it is not an
        // ActionFactory.
        Map<String, ApptimizeTestInfo> results = new HashMap<>();
        Container currentExperiment = this.registry.current();
        if (currentExperiment == null) {
            return Collections.unmodifiableMap(results);
        } else {
            ExperimentBase handle = currentExperiment.getExperiment();
            if (!(handle instanceof ActionFactory)) {
                return Collections.unmodifiableMap(results);
            } else {
                ActionFactory currentTestResults = (ActionFactory) handle;
                Map<Long, Long> markedEvents = this.eventRecorder.getEntries();
                // Iterates the registry's enrolled ids; entries are keyed by record name, so two
                // records with the same name leave only the later one.
                for (Long markId : this.getEnrolledIds()) {
                    ExperimentRecord record = currentTestResults.find(markId);
                    if (record == null) {
                        Logger.errorTagged(ExperimentManager.TAG, STRINGS[28] + markId + STRINGS[29]);
                        if (DebugFlags.VERBOSITY == 0) {
                            continue;
                        }
                    }
                    // A marked date exists only when the event recorder has an entry for the id;
                    // the exposed date comes from the record's duration value.
                    Date marked = markedEvents.containsKey(markId) ? new Date(markedEvents.get(markId)) : null;
                    Date exposed = record.getDuration() != null ? new Date(record.getDuration()) : null;
                    ApptimizeTestInfo info = new ApptimizeTestInfo(record.getName(), record.getParentId(), record.getType(), markId, exposed, marked,
                            this.eventRecorder.contains(markId));
                    results.put(record.getName(), info);
                    if (DebugFlags.VERBOSITY != 0) {
                        break;
                    }
                }
                return Collections.unmodifiableMap(results);
            }
        }
    }

    public synchronized Map<Long, Map<String, Object>> getExperimentDetails() {
        // Keyed by record id; each inner map is wrapped unmodifiable before being stored.
        Map<Long, Map<String, Object>> results = new HashMap<>();
        Container currentExperiment = this.registry.current();
        if (currentExperiment == null) {
            return Collections.unmodifiableMap(results);
        } else {
            ExperimentBase handle = currentExperiment.getExperiment();
            if (!(handle instanceof ActionFactory)) {
                return Collections.unmodifiableMap(results);
            }

            ActionFactory currentTestResults = (ActionFactory) handle;
            Collection<ExperimentRecord> records = currentTestResults.getRecords();
            for (ExperimentRecord record : records) {
                Map<String, Object> recordMap = new HashMap<>();
                recordMap.put(STRINGS[9], record.getId());
                recordMap.put(STRINGS[7], record.getType());
                recordMap.put(STRINGS[10], record.getParentId());
                recordMap.put(STRINGS[8], record.getName());
                results.put(record.getId(), Collections.unmodifiableMap(recordMap));
                if (DebugFlags.VERBOSITY != 0) {
                    break;
                }
            }
        }
        return Collections.unmodifiableMap(results);
    }

    public String getApiKey() {
        return apiKey;
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener experimentRunListener) {
        this.experimentRunListener = experimentRunListener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        // Not synchronized; the copy-on-write list tolerates concurrent changes.
        this.processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    /**
     * The registry's enrolled set, which is separate from the local enrolledExperiments set.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return registry.getEnrolled();
    }

    public synchronized UserProperties getUserProperties() {
        return this.userProperties;
    }

    public synchronized ExperimentSnapshot getCurrentSnapshot() {
        return registry.snapshot();
    }

    public synchronized Map<String, Object> getAttributesForSync() {
        // Returns the store's overrides map wrapped as unmodifiable.
        return Collections.unmodifiableMap(this.attributeStore.getOverrides());
    }

    public synchronized Map<String, Object> getAttributesSnapshot() {
        // Returns the defaults map from the store without wrapping it.
        return this.attributeStore.getDefaults();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeScope scope) {
        return this.attributeStore.getAttributesFor(scope);
    }

    public synchronized Map<String, Object> getAttributesByScope(AttributeType filter) {
        return this.attributeStore.getForType(filter);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(this.flagStore.getAll());
    }

    public synchronized Map<String, Set<String>> getTagSets() {
        return Collections.unmodifiableMap(this.tagIndex.getAll());
    }

    public synchronized List<Map<String, Object>> getDataSnapshots() {
        return Collections.unmodifiableList(this.dataProvider.getSnapshots());
    }
}
