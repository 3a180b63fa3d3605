/*
 * A synchronized queue of deferred calls. takeAll copies and empties it in one locked step, so
 * calls added meanwhile wait for the next take and no call is returned twice.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

final class PendingEvents {
    private final List<Runnable> calls = new ArrayList<>();

    synchronized void add(Runnable call) {
        calls.add(call);
    }

    synchronized boolean hasPendingEvents() {
        return !calls.isEmpty();
    }

    synchronized List<Runnable> takeAll() {
        List<Runnable> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }
}
