package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class TimingTracker {
    private final Map<String, Double> metrics = new HashMap<>();
    private final Set<Long> enrolled = new HashSet<>();
    private long sessionStart = System.currentTimeMillis();
    private long sessionEnd = sessionStart;
    private long appliedTime;
    private boolean stopped;

    TimingTracker(ExperimentSource source, ClientConfig config) {
    }

    synchronized RefreshResult currentResult() {
        return new RefreshResult(System.currentTimeMillis(), sessionStart, sessionEnd);
    }

    synchronized long getTime() {
        return appliedTime;
    }

    synchronized void record(long start, long end) {
        sessionStart = start;
        sessionEnd = end;
    }

    synchronized void markEnrolled(long id) {
        enrolled.add(id);
    }

    synchronized void addMetric(String key, double value) {
        if (stopped)
            return;
        Double old = metrics.get(key);
        metrics.put(key, old == null ? value : old + value);
    }

    synchronized void putMetric(String key, double value) {
        if (!stopped)
            metrics.put(key, value);
    }

    synchronized void apply(RefreshResult result) {
        appliedTime = result.getTimestamp();
        metrics.clear();
    }

    synchronized void stop() {
        stopped = true;
    }
}
