package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

final class Heartbeat {
    private static final int LIMIT = 100;
    private static final Deque<String> records = new ArrayDeque<>();
    private static boolean started;

    private Heartbeat() {
    }

    static synchronized void start() {
        started = true;
    }

    static synchronized void record(String level, String tag, String message, Throwable error) {
        if (!started) {
            return;
        }
        if (records.size() == LIMIT) {
            records.removeFirst();
        }
        records.addLast(level + " " + tag + " " + message + (error != null ? " " + error : ""));
    }
}
