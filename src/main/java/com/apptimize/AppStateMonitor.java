/*
 * Counts started activities to tell when the app as a whole enters or leaves the foreground.
 * Listeners are notified only on the 0 to 1 and 1 to 0 transitions, outside the lock, from a
 * copy-on-write list.
 */
package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class AppStateMonitor {
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    private int started;

    void addListener(AppStateListener listener) {
        listeners.add(listener);
    }

    synchronized boolean isInForeground() {
        return started > 0;
    }

    void onActivityStarted() {
        boolean nowForeground;
        synchronized (this) {
            // The first start (count 0 to 1) notifies; a second start (1 to 2) does not.
            nowForeground = started++ == 0;
        }
        if (nowForeground) {
            for (AppStateListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    void onActivityStopped(Activity activity) {
        boolean nowBackground;
        synchronized (this) {
            // The started > 0 guard keeps an unmatched stop from driving the count negative.
            nowBackground = started > 0 && --started == 0;
        }
        if (nowBackground) {
            for (AppStateListener listener : listeners) {
                listener.onBackground(activity);
            }
        }
    }
}
