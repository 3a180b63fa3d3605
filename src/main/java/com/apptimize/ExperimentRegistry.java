package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ExperimentRegistry {
    private final ExperimentStore store;
    private ResultHandler resultHandler;
    private Container current;
    private ExperimentSnapshot snapshot;
    private Set<Long> enrolled = new HashSet<>();
    private final ExperimentManager manager;
    private ExperimentSink sink;

    ExperimentRegistry(ExperimentStore store, ExperimentSource source, ExperimentSource cancelled,
                       List<Object> dataSources, ExperimentManager manager, Session clock, FlagStore flags,
                       String appKey, String deviceId, ClientConfig config, Map<String, Set<String>> tags) {
        this.store = store;
        this.manager = manager;
        this.current = store.load();
        for (Object dataSource : dataSources) {
            if (dataSource instanceof ExperimentSink)
                sink = (ExperimentSink) dataSource;
        }
        // a set from storage reads its images from disk; the manager evaluates it next
        if (sink != null && current != null)
            sink.post(current.getExperiment(), () -> { });
    }

    void setResultHandler(ResultHandler handler) {
        this.resultHandler = handler;
    }

    synchronized void refresh(RefreshResult result, Set<Long> forced, SyncContext context, Runnable callback) {
        if (evaluate(forced, context) && current != null && resultHandler != null)
            resultHandler.onResult(false, result);
        callback.run();
    }

    void record(ActionFactory experimentSet, String name, String type, boolean flag, RefreshResult result,
                Set<Long> forced, SyncContext context) {
        recordSimple(experimentSet, name, type, result, forced, context);
    }

    synchronized void recordSimple(ActionFactory experimentSet, String name, String type, RefreshResult result,
                                   Set<Long> forced, SyncContext context) {
        current = current == null ? new Container(experimentSet, forced, Collections.<String, Object>emptyMap())
                : current.withExperiment(experimentSet);
        refresh(result, forced, context, () -> { });
    }

    // Stores the new set and re-evaluates once the sink has fetched what the set needs.
    synchronized void setExperimentSet(ActionFactory experimentSet) {
        current = current == null ? new Container(experimentSet, Collections.<Long>emptySet(), Collections.<String, Object>emptyMap())
                : current.withExperiment(experimentSet);
        store.save(current);
        if (sink != null)
            sink.postDelayed(experimentSet, this::reevaluate);
        else
            reevaluate();
    }

    private void reevaluate() {
        manager.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    synchronized void flush() {
        if (current != null)
            store.save(current);
    }

    synchronized void reset() {
        current = store.load();
        reevaluate();
    }

    synchronized Container current() {
        return current;
    }

    synchronized ExperimentSnapshot snapshot() {
        return snapshot;
    }

    synchronized Set<Long> getEnrolled() {
        return new HashSet<>(enrolled);
    }

    // Picks one variant per test: a forced one, else the first whose rules all hold.
    private boolean evaluate(Set<Long> forced, SyncContext context) {
        Set<Long> chosen = new HashSet<>();
        Map<String, Long> ids = new HashMap<>();
        Map<String, KeyedAction> actions = new HashMap<>();
        Map<String, KeyedAction> objectActions = new HashMap<>();
        List<Clause> clauses = new ArrayList<>();
        Set<Long> applied = new HashSet<>(); // variants whose visual changes apply on their own: seen once chosen
        ExperimentBase experiment = current == null ? null : current.getExperiment();
        if (experiment instanceof ActionFactory) {
            Map<Long, ExperimentRecord> byTest = new HashMap<>();
            for (ExperimentRecord record : ((ActionFactory) experiment).getRecords()) {
                Long test = record.getParentId() != null ? record.getParentId() : record.getTimestamp();
                ExperimentRecord previous = byTest.get(test);
                boolean pick = forced.contains(record.getTimestamp())
                        ? previous == null || !forced.contains(previous.getTimestamp())
                        : previous == null && eligible(record, context);
                if (pick)
                    byTest.put(test, record);
            }
            for (ExperimentRecord record : byTest.values()) {
                chosen.add(record.getTimestamp());
                for (Action action : record.getItems()) {
                    if (action instanceof KeyedAction) {
                        KeyedAction keyed = (KeyedAction) action;
                        (action instanceof ObjectAction ? objectActions : actions).put(keyed.getKey(), keyed);
                        ids.put(keyed.getKey(), record.getTimestamp());
                    } else if (action instanceof ValueAction) {
                        clauses.add(((ValueAction) action).getClause());
                        applied.add(record.getTimestamp());
                    }
                }
            }
        }
        boolean changed = snapshot == null || !chosen.equals(enrolled);
        enrolled = chosen;
        snapshot = current == null ? null : new ExperimentSnapshot(current, ids, actions, objectActions, clauses, applied);
        return changed;
    }

    private static boolean eligible(SnapshotSource source, SyncContext context) {
        for (FilterRule rule : source.getActiveItems()) {
            if (!Boolean.TRUE.equals(rule.evaluate(context)))
                return false;
        }
        return true;
    }
}
