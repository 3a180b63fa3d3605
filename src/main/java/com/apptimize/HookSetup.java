package com.apptimize;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

final class HookSetup {
    private final Set<String> done = new HashSet<>();
    private ClientConfig config;

    synchronized boolean check(String step) {
        return done.add(step);
    }

    synchronized void attach(ClientConfig config) {
        this.config = config;
    }

    String load(Context context) {
        return context.getPackageName();
    }

    synchronized void commit() {
        config = null;
    }
}
