package com.apptimize;

final class Heartbeat {
    private Heartbeat() {
    }

    static void start() {
    }

    static void record(String level, String tag, String message, Throwable error) {
    }
}
