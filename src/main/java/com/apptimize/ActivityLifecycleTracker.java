/*
 * Tracks activity lifecycle events by registering fallback method hooks on Activity methods and
 * passing each event on to registered listeners. The constructor first asks MethodHooks whether
 * hooks can be sent. If so, it registers hooks for four no-argument Activity methods and creates a
 * LifecycleHooks bridge for fragment listeners; if not, it only logs a warning. hookActivity adds
 * two more hooks for a given activity. Each hook object is built with this tracker, and the
 * package-private notify methods call listeners in the order they were added.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements LifecycleSource
{
    static final String TAG;
    /**
     * When true, each notify method stops after the first listener, so later listeners miss that
     * event.
     */
    public static boolean verbose;
    /**
     * Method names for the reflective lookups and log messages, read by position and filled once
     * in the static initializer.
     */
    private static final String[] strings;

    /**
     * Stays null when MethodHooks was not ready, and addFragmentListener then drops its listener.
     */
    private LifecycleHooks bridge;
    /**
     * Copy-on-write, so a notify loop walks a snapshot and a listener added during a notify call
     * neither throws nor gets that event.
     */
    private List<ActivityListener> listeners;

    static {
        // Decodes the obfuscated string table with a repeating five-value XOR key.
        String[] values = {"", "", "", "", "", "", "", "", ""};
        for (int index = 0; index < values.length; index++) {
            char[] chars = values[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // The key cycles with the character position, for example position 7 uses key 8
                // because 7 % 5 is 2.
                switch (position % 5) {
                    case 0:
                        key = 33;
                        break;
                    case 1:
                        key = 64;
                        break;
                    case 2:
                        key = 8;
                        break;
                    case 3:
                        key = 68;
                        break;
                    default:
                        key = 77;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning lets equal table entries share a single instance.
            values[index] = new String(chars).intern();
        }
        strings = values;
        TAG = ActivityLifecycleTracker.class.getSimpleName();
    }

    public ActivityLifecycleTracker(ClassLoader classLoader) {
        // Created before the readiness check so addListener works even when no hooks get
        // registered.
        this.listeners = new CopyOnWriteArrayList<ActivityListener>();
        if (!MethodHooks.isReadyToSend()) {
            Logger.warning(TAG, String.format(strings[8]));
        } else {
            this.registerCallbacks();
            this.bridge = new LifecycleHooks(classLoader);
        }
    }

    /**
     * Looks up four public no-argument methods on Activity by name and registers a fallback hook
     * for each, every hook holding this tracker.
     */
    private void registerCallbacks() {
        try {
            MethodHooks.registerFallback(Reflect.findMethod(Activity.class, strings[1], new Class[0]), new StartedHook(this));
            MethodHooks.registerFallback(Reflect.findMethod(Activity.class, strings[4], new Class[0]), new ResumedHook(this));
            MethodHooks.registerFallback(Reflect.findMethod(Activity.class, strings[2], new Class[0]), new PausedHook(this));
            MethodHooks.registerFallback(Reflect.findMethod(Activity.class, strings[0], new Class[0]), new StoppedHook(this));
        } catch (NoSuchMethodException ex) {
            // One failed lookup skips the hooks after it, while those already registered stay in
            // place.
            Logger.error(TAG, strings[3], ex);
        }
    }

    /**
     * Registers a no-argument method found on the activity's own runtime class with DestroyedHook,
     * and a Bundle-taking Activity method with CreatedHook. Each call registers again, and if the
     * first lookup fails the second is skipped.
     */
    @Override
    public void hookActivity(final Activity activity) {
        try {
            MethodHooks.registerFallback(Reflect.findMethod(activity.getClass(), strings[7], new Class[0]), new DestroyedHook(this));
            MethodHooks.registerFallback(Reflect.findMethod(Activity.class, strings[6], Bundle.class), new CreatedHook(this));
        } catch (NoSuchMethodException e) {
            Logger.error(ActivityLifecycleTracker.TAG, strings[5], e);
        }
    }

    @Override
    public void addListener(final ActivityListener listener) {
        // Duplicates are kept, so a listener added twice hears each event twice.
        this.listeners.add(listener);
    }

    @Override
    public void addFragmentListener(final FragmentLifecycleListener listener) {
        // With no bridge, the fragment listener is silently ignored.
        if (this.bridge != null) {
            this.bridge.addListener(listener);
        }
    }

    /**
     * Runs on the caller's thread. A listener that throws ends the loop, and the exception reaches
     * the caller. The other notify methods below follow the same pattern for their own event.
     */
    final void notifyStarted(final Activity activity) {
        for (final ActivityListener listener : this.listeners) {
            listener.onStarted(activity);
            if (ActivityLifecycleTracker.verbose) {
                break;
            }
        }
    }

    final void notifyPaused(final Activity activity) {
        for (final ActivityListener listener : this.listeners) {
            listener.onPaused(activity);
            if (ActivityLifecycleTracker.verbose) {
                break;
            }
        }
    }

    final void notifyStopped(final Activity activity) {
        for (final ActivityListener listener : this.listeners) {
            listener.onStopped(activity);
            if (ActivityLifecycleTracker.verbose) {
                break;
            }
        }
    }

    final void notifyResumed(final Activity activity) {
        for (final ActivityListener listener : this.listeners) {
            listener.onResumed(activity);
            if (ActivityLifecycleTracker.verbose) {
                break;
            }
        }
    }

    final void notifyDestroyed(final Activity activity) {
        for (final ActivityListener listener : this.listeners) {
            listener.onDestroyed(activity);
            if (ActivityLifecycleTracker.verbose) {
                break;
            }
        }
    }

    final void notifyCreated(final Activity activity) {
        for (final ActivityListener listener : this.listeners) {
            listener.onCreated(activity);
            if (ActivityLifecycleTracker.verbose) {
                break;
            }
        }
    }
}
