/*
 * Holds the current experiment set in a Container, turns it into a snapshot of chosen variants and
 * their actions, and tells the result handler when that choice changes. The set is loaded from the
 * store at construction. setExperimentSet replaces and saves it, starts fetching what it needs and
 * then asks the manager to refresh, while record and recordSimple replace it without saving.
 * refresh runs evaluate, whose results (snapshot, enrolled ids, the evaluated set) are read
 * through the synchronized getters; all mutable state is guarded by the instance lock.
 */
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
    /**
     * Variant ids chosen in the last evaluation; the set is replaced, never changed in place.
     */
    private Set<Long> enrolled = new HashSet<>();
    private final ExperimentManager manager;
    private ExperimentSink sink;
    private final Session clock;
    private final BucketSource bucket;
    private final Dispatcher dispatcher;
    /**
     * The set object last evaluated, compared by identity to detect a new set.
     */
    private ExperimentBase evaluated;

    ExperimentRegistry(ExperimentStore store, ExperimentSource source, ExperimentSource cancelled,
                       List<Object> dataSources, ExperimentManager manager, Session clock, FlagStore flags,
                       String appKey, String deviceId, ClientConfig config, Dispatcher dispatcher) {
        this.store = store;
        this.manager = manager;
        this.clock = clock;
        this.dispatcher = dispatcher;
        // the user's traffic bucket, 0 to 99: a stable hash of the user's id
        this.bucket = new BucketSource(Math.floorMod(appKey.hashCode(), 100));
        this.current = store.load();
        // The last ExperimentSink among the data sources wins; with none, sink stays null and a
        // new set's list fetch starts directly.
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
        // The handler hears only of a change reported by evaluate, with a set present and a
        // handler set; its first argument is true when some ids are forced, and the callback runs
        // in every case.
        if (evaluate(forced, context) && current != null && resultHandler != null)
            resultHandler.onResult(!forced.isEmpty(), result);
        callback.run();
    }

    void record(ActionFactory experimentSet, String name, String type, boolean flag, RefreshResult result,
                Set<Long> forced, SyncContext context) {
        recordSimple(experimentSet, name, type, result, forced, context);
    }

    synchronized void recordSimple(ActionFactory experimentSet, String name, String type, RefreshResult result,
                                   Set<Long> forced, SyncContext context) {
        // The first set makes a Container holding the forced ids and later sets go through
        // withExperiment; nothing is saved here, so reset drops this set unless flush ran first.
        current = current == null ? new Container(experimentSet, forced, Collections.<String, Object>emptyMap())
                : current.withExperiment(experimentSet);
        refresh(result, forced, context, () -> { });
    }

    // Stores the new set, takes its experiments' settings into the session, and re-evaluates once the sinks have
    // fetched what the set needs: its images, then the server-side lists its rules use.
    synchronized void setExperimentSet(final ActionFactory experimentSet) {
        current = current == null ? new Container(experimentSet, Collections.<Long>emptySet(), Collections.<String, Object>emptyMap())
                : current.withExperiment(experimentSet);
        // Saved before anything else, so a reset after this point reloads this set.
        store.save(current);
        // Settings start from the session's current config, and each experiment's metadata is
        // merged in child order.
        ConfigBuilder settings = new ConfigBuilder(clock.getConfig());
        boolean merged = false;
        for (Predicate experiment : experimentSet.getChildren()) {
            // Every child must be an ExperimentConfig or the cast throws ClassCastException.
            DefaultSettings metadata = ((ExperimentConfig) experiment).getMetadata();
            settings.merge(metadata);
            merged |= metadata != null;
        }
        // The session config is replaced only when at least one child carried metadata; e.g. three
        // children all with null metadata leave it untouched.
        if (merged)
            clock.updateConfig(settings.build());
        // The context for building this set's list addresses is taken now and replaces any earlier
        // one stored under the same key.
        dispatcher.contexts.put(experimentSet.getKey(), manager.createSnapshot());
        // reevaluate is handed to the dispatcher's sink as the follow-up for this set's lists.
        Runnable lists = () -> dispatcher.sink.post(experimentSet, this::reevaluate);
        // With a sink, the list step is posted behind the sink's own work for the set; without one
        // it runs at once on this thread, still holding the lock.
        if (sink != null)
            sink.postDelayed(experimentSet, lists);
        else
            lists.run();
    }

    private void reevaluate() {
        // Empty maps mean a refresh with no new attributes or overrides.
        manager.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    synchronized void flush() {
        // Nothing is saved when there is no set.
        if (current != null)
            store.save(current);
    }

    synchronized void reset() {
        // Discards any unsaved set, such as one from recordSimple, and leaves current null if the
        // store holds none.
        current = store.load();
        reevaluate();
    }

    synchronized Container current() {
        return current;
    }

    synchronized ExperimentSnapshot snapshot() {
        // Null before the first evaluation and whenever there is no set.
        return snapshot;
    }

    synchronized Set<Long> getEnrolled() {
        return new HashSet<>(enrolled);
    }

    // Walks the set once with the session checker, the range matcher, the forced-id matcher and the eligibility
    // checker in step: each variant the checker finds eligible is chosen, with those of its actions it finds eligible.
    private boolean evaluate(Set<Long> forced, SyncContext context) {
        // New collections on each call, so the previous snapshot and enrolled set are never
        // changed.
        final Set<Long> chosen = new HashSet<>();
        final Map<String, Long> ids = new HashMap<>();
        final Map<String, KeyedAction> actions = new HashMap<>();
        final List<Clause> clauses = new ArrayList<>();
        final Set<Long> applied = new HashSet<>(); // variants whose visual changes apply on their own: seen once chosen
        ExperimentBase experiment = current == null ? null : current.getExperiment();
        // A missing set, or one that is not an ActionFactory, leaves everything empty, so the
        // snapshot has no actions.
        if (experiment instanceof ActionFactory) {
            RuleChecker rules = new RuleChecker(context);
            TimeRangeMatcher ranges = new TimeRangeMatcher();
            TimeRangeMatcher.setBucketSource(ranges, bucket);
            LongSetMatcher forcedIds = new LongSetMatcher(forced);
            final EligibilityChecker checker = new EligibilityChecker();
            EligibilityChecker.setSessionChecker(checker, rules);
            EligibilityChecker.setRangeChecker(checker, ranges);
            EligibilityChecker.setSampleChecker(checker, forcedIds);
            ScopedStack.walk((ActionFactory) experiment, new ConfigVisitor() {
                private Long variant; // the chosen variant whose actions are walked

                @Override
                public boolean matches(ExperimentRecord record) {
                    // A record that is not eligible clears variant, so its actions are skipped;
                    // returning true lets the walk go on to the children either way.
                    variant = checker.peek() ? record.getId() : null;
                    if (variant != null)
                        chosen.add(variant);
                    return true;
                }

                @Override
                public boolean matches(Action action) {
                    // An action is taken only under a chosen variant, and only when the checker
                    // also finds the action itself eligible.
                    if (variant == null || !checker.peek())
                        return true;
                    if (action instanceof KeyedAction) {
                        KeyedAction keyed = (KeyedAction) action;
                        // A later action with the same key replaces an earlier one, and ids then
                        // names the later action's variant.
                        actions.put(keyed.getKey(), keyed);
                        ids.put(keyed.getKey(), variant);
                    } else if (action instanceof ValueAction) {
                        // Clauses keep walk order; action types other than these two are ignored.
                        clauses.add(((ValueAction) action).getClause());
                        applied.add(variant);
                    }
                    return true;
                }
            }, rules, ranges, forcedIds, checker);
        }
        // A change means the first evaluation, a different set object even with equal content, or
        // a different chosen set; e.g. the same set with the same chosen ids {4, 9} gives false
        // even if the forced ids changed.
        boolean changed = snapshot == null || experiment != evaluated || !chosen.equals(enrolled);
        evaluated = experiment;
        enrolled = chosen;
        // The snapshot is rebuilt on every call, changed or not, and its fourth map is always
        // empty.
        snapshot = current == null ? null : new ExperimentSnapshot(current, ids, actions,
                Collections.<String, KeyedAction>emptyMap(), clauses, applied);
        return changed;
    }
}
