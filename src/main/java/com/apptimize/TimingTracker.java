package com.apptimize;

class TimingTracker {
    private long sessionStart = System.currentTimeMillis();
    private long sessionEnd = sessionStart;
    private long appliedTime;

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

    void markEnrolled(long id) {
    }

    void addMetric(String key, double value) {
    }

    void putMetric(String key, double value) {
    }

    synchronized void apply(RefreshResult result) {
        appliedTime = result.getTimestamp();
    }

    void stop() {
    }
}
