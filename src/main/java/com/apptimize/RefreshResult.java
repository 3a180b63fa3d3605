package com.apptimize;

class RefreshResult {
    private final long timestamp;
    private final long start;
    private final long end;

    RefreshResult(long timestamp, long start, long end) {
        this.timestamp = timestamp;
        this.start = start;
        this.end = end;
    }

    long getTimestamp() {
        return timestamp;
    }

    long getStart() {
        return start;
    }

    long getEnd() {
        return end;
    }
}
