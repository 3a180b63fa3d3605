/*
 * check returns true only the first time a given step name is seen, under a lock; load returns the
 * context's package name.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

final class HookSetup {
    private final Set<String> done = new HashSet<>();

    synchronized boolean check(String step) {
        return done.add(step);
    }

    void attach(ClientConfig config) {
    }

    String load(Context context) {
        return context.getPackageName();
    }

    void commit() {
    }
}
