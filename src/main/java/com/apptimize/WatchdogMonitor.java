/*
 * Keeps a watchdog thread running only while the app is in the background, driven by
 * AppStateMonitor callbacks. It also provides helpers that render the stack traces of live threads
 * as text. The constructor registers the instance as a listener and starts the thread at once if
 * the app is not in the foreground. After that, onBackground starts the thread and onForeground
 * interrupts it. The dumpThreads method collects traces, sorts them with ThreadComparator and
 * formats each thread through describeThread and formatStackTrace.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Runs a watchdog thread and can dump the stack traces of the other threads.
 */
class WatchdogMonitor implements AppStateListener {
    final static String tag;
    /**
     * Null whenever no watchdog is running. The start and stop methods use it as the only guard
     * against starting a second thread.
     */
    private WatchdogThread watchdog;
    /**
     * Static, so every instance shares it and the config of the most recently constructed monitor
     * wins.
     */
    static ClientConfig config;
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    public WatchdogMonitor(ClientConfig queue, AppStateMonitor lifecycleRegistry) {
        watchdog = null;
        Logger.debugRemoteOnly(tag, STRINGS[0]);
        config = queue;
        // Registration comes before the foreground check, so state changes after construction are
        // delivered to this instance.
        lifecycleRegistry.addListener(this);
        if (!lifecycleRegistry.isInForeground()) {
            startWatchdog();
        }
    }

    @Override
    public void onForeground() {
        stopWatchdog();
    }

    @Override
    public void onBackground(Activity activity) {
        startWatchdog();
    }

    private void startWatchdog() {
        if (watchdog == null) {
            Logger.debugRemoteOnly(tag, STRINGS[2]);
            watchdog = new WatchdogThread(5000);
            watchdog.setName(STRINGS[3]);
            watchdog.start();
        }
    }

    private void stopWatchdog() {
        if (watchdog != null) {
            Logger.debugRemoteOnly(tag, STRINGS[4]);
            // The reference is dropped right after interrupting, so a later startWatchdog creates
            // a fresh thread instead of reusing this one.
            watchdog.interrupt();
            watchdog = null;
        }
    }

    static String dumpThreads(Thread watchdogThread) {
        boolean debug = Apptimize.branchFlag;
        Thread mainThread = Looper.getMainLooper().getThread();
        Map threadMap = Thread.getAllStackTraces();
        // If the main thread is absent from the map, its current trace is added so that it is
        // still considered.
        if (!threadMap.containsKey(mainThread)) {
            threadMap.put(mainThread, mainThread.getStackTrace());
        }

        // TreeMap keeps one entry per key the comparator reports as equal, so threads that
        // ThreadComparator ranks as equal collapse into a single entry.
        Map sortedThreadMap = new TreeMap(new ThreadComparator());
        Iterator i = threadMap.entrySet().iterator();
        while (i.hasNext()) {
            Entry pair = (Entry) i.next();
            // The given watchdog thread and any thread with no frames are left out of the dump.
            if (pair.getKey() != watchdogThread) {
                if (pair.getValue() != null && ((StackTraceElement[]) pair
                        .getValue()).length > 0) {
                    sortedThreadMap.put(pair.getKey(), pair.getValue());
                }
            }
            if (debug) break;
        }

        StringBuilder string = new StringBuilder();
        i = sortedThreadMap.entrySet().iterator();
        while (i.hasNext()) {
            Entry pair = (Entry) i.next();
            if (pair.getValue() != null && ((StackTraceElement[]) pair
                    .getValue()).length > 0) {
                if (pair.getKey() == mainThread) {
                    string.append("");
                }
                string.append(describeThread((Thread) pair.getKey()));
                string.append("");
                string.append(formatStackTrace((StackTraceElement[]) pair
                        .getValue()));
                string.append("");
            }
            if (debug) break;
        }

        return string.toString();
    }

    static String describeThread(Thread thread) {
        // For example, a running thread named main gives main RUNNABLE.
        return thread.getName() + " " + thread.getState();
    }

    private static String formatStackTrace(StackTraceElement[] stackTrace) {
        boolean debug = Apptimize.branchFlag;
        if (stackTrace == null || stackTrace.length == 0) return "";
        StringBuilder trace = new StringBuilder();
        StackTraceElement[] elements = stackTrace;
        int length = elements.length;
        int index = 0;
        while (index < length) {
            StackTraceElement line = elements[index];
            // The separator goes only between frames, so three frames give frame, separator,
            // frame, separator, frame, with none at either end.
            if (trace.length() > 0) {
                trace.append(STRINGS[1]);
            }
            trace.append(line.toString());
            ++index;
            if (debug) break;
        }
        return trace.toString();
    }

    /** Decodes an XOR-encoded string constant; the first character is always decoded. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        tag = WatchdogMonitor.class.getSimpleName();
    }
}
