/*
 * Attaches reflection-based hooks to lifecycle methods of activity classes loaded through a given
 * ClassLoader, and passes the resulting events to registered FragmentLifecycleListener objects.
 * The constructor tries each candidate class name, and hookActivityClass registers one primary
 * hook and three fallbacks. Each hook object is built with a reference to this instance.
 * hookLayoutInflater does the same for a method on any object passed in later. The dispatch
 * methods walk the listener list, which addListener may grow at any time, and the loggedMissing
 * flag is shared by all three hooking paths.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleHooks {
    /**
     * The log tag is taken from ActivityLifecycleTracker, so messages from this class appear under
     * that class's name.
     */
    static final String TAG = ActivityLifecycleTracker.class.getSimpleName();

    /**
     * Copy-on-write, so each dispatch loop iterates over a snapshot and is not disturbed by
     * addListener running at the same time.
     */
    private List<FragmentLifecycleListener> listeners;
    /**
     * Set once the tagged warning has been logged; later failures in any hooking path only produce
     * their debug or error line.
     */
    private boolean loggedMissing;
    private static final String[] STRINGS;

    // encoded strings, XOR-decoded on class load
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 5, cycling 92, 59, 26, 93,
     * 45; for example, index 7 gives 7 % 5 = 2 and key 26. Applying it twice restores the input,
     * and the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public LifecycleHooks(ClassLoader loader){
        final boolean debug = ActivityLifecycleTracker.verbose;
        // The list is created before the readiness check, so addListener works even when no hook
        // gets installed.
        listeners = new CopyOnWriteArrayList<FragmentLifecycleListener>();
        loggedMissing = false;

        // If MethodHooks is not ready, the constructor stops here and no class is hooked.
        if (!MethodHooks.isReadyToSend()) {
            Logger.warning(TAG, String.format(STRINGS[11]));
            return;
        }
        boolean hooked = false;
        // Each name is loaded through the supplied loader. A class that loads is hooked; one that
        // doesn't is skipped without ending the loop.
        for (String activityClassName : new String[]{STRINGS[8], STRINGS[10]}) {
            try {
                hookActivityClass(loader.loadClass(activityClassName));
                hooked = true;
            }
            catch (ClassNotFoundException e) {
                // a missing class is only reported while nothing has been hooked yet
                if (!hooked && !activityClassName.equals(STRINGS[12])) {
                    if (!loggedMissing) {
                        Logger.warningTagged(TAG, STRINGS[2]);
                        loggedMissing = true;
                    }
                    Logger.debug(TAG, STRINGS[9] + activityClassName, e);
                }
            }
            // When verbose is on, only the first name is tried, whether or not it loaded.
            if (debug) break;
        }
    }

    /**
     * Lookups run in order. A NoSuchMethodException skips every registration after it but keeps
     * those already made, so a failure on the second lookup leaves only the resume hook in place.
     */
    private void hookActivityClass(Class<?> activityClass) {
        try {
            MethodHooks.registerHook(Reflect.findMethod(activityClass, STRINGS[4], Activity.class), new ResumeHook(this));
            MethodHooks.registerFallback(Reflect.findMethod(activityClass, STRINGS[3], new Class[]{}), new StartHook(this));
            MethodHooks.registerFallback(Reflect.findMethod(activityClass, STRINGS[7], new Class[]{}), new PauseHook(this));
            MethodHooks.registerFallback(Reflect.findMethod(activityClass, STRINGS[5], new Class[]{}), new ViewCreateHook(this));
        }
        catch (NoSuchMethodException e) {
            if (!loggedMissing) {
                Logger.warningTagged(TAG, STRINGS[2]);
                loggedMissing = true;
            }
            Logger.error(TAG, STRINGS[6], e);
        }
    }

    /**
     * Looks the method up on the target's runtime class with LayoutInflater, ViewGroup and Bundle
     * parameters, and registers a fallback that refers back to this instance.
     */
    final void hookLayoutInflater(Object target) {
        try {
            MethodHooks.registerFallback(Reflect.findMethod(target.getClass(), STRINGS[1], LayoutInflater.class, ViewGroup.class, Bundle.class), new LayoutInflaterHook(this));
        }
        catch (NoSuchMethodException e) {
            if (!loggedMissing) {
                Logger.warningTagged(TAG, STRINGS[2]);
                loggedMissing = true;
            }
            Logger.error(TAG, STRINGS[0], e);
        }
    }

    // ---- listener dispatch ----------------------------------------------------------------

    final void dispatchStart(Object activity) {
        // With verbose on, this and every other dispatch loop deliver to the first listener only.
        // An empty list delivers nothing.
        final boolean debug = ActivityLifecycleTracker.verbose;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onStart(activity);
            if (debug) break;
        }
    }

    final void dispatchResume(Object activity) {
        final boolean debug = ActivityLifecycleTracker.verbose;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onResume(activity);
            if (debug) break;
        }
    }

    /**
     * Passes both the hooked object and the given Activity on to each listener.
     */
    final void dispatchActivityCreated(Object activity, Activity activityCreated) {
        final boolean debug = ActivityLifecycleTracker.verbose;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity, activityCreated);
            if (debug) break;
        }
    }

    final void dispatchPause(Object activity) {
        final boolean debug = ActivityLifecycleTracker.verbose;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onPause(activity);
            if (debug) break;
        }
    }

    final void dispatchViewCreated(Object activity, View view) {
        final boolean debug = ActivityLifecycleTracker.verbose;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onViewCreated(activity, view);
            if (debug) break;
        }
    }

    public void addListener(FragmentLifecycleListener listener) {
        listeners.add(listener);
    }
}
