/*
 * Static helpers that run code and log runtime exceptions instead of propagating them, plus a
 * Handler post that tolerates null.
 */
package com.apptimize;

import android.os.Handler;

class Constants {
    static void runSafely(String tag, Runnable runnable) {
        runTask(tag, runnable, "");
    }

    static void runTask(String tag, Runnable runnable, String message) {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            Logger.error(tag, message, e);
        }
    }

    static Object invoke(String message, Object fallback, Supplier<?> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            Logger.error(Constants.class.getSimpleName(), message, e);
            // On failure the caller's fallback comes back unchanged, so it must be castable to
            // whatever type the caller expects.
            return fallback;
        }
    }

    static void post(Handler handler, Runnable runnable) {
        // A null handler drops the runnable without any error.
        if (handler != null) {
            handler.post(runnable);
        }
    }
}
