/*
 * Turns idle timeout for an executor's core threads on or off, so they exit after the keep-alive
 * time or stay alive.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

class ThreadPoolHelper {
    public static void setCoreThreadTimeOut(ThreadPoolExecutor executor, boolean isEnabled) {
        // Enabling throws IllegalArgumentException when the executor's keep-alive time is zero or
        // less.
        executor.allowCoreThreadTimeOut(isEnabled);
    }
}
