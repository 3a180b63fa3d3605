/*
 * Performs SDK startup under Apptimize.lock. It sets up method hooks, reports when hooks are
 * unsupported, then chooses a lifecycle tracker and stores it on Apptimize, where the activity,
 * screen and view-tracking monitors are built from it. The owner supplies the context and the
 * configurable properties. Hook initialization is attempted only when the SDK is not yet
 * initialized or the branch flag is set. The attach, flag-loading and commit steps on hookSetup
 * run on every call.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Build;

/**
 * Sets up hooks and lifecycle tracking while holding the SDK lock.
 */
class InitializeRunnable implements Runnable {
    final InitializeRunnable2 owner;
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    InitializeRunnable(InitializeRunnable2 outer) {
        owner = outer;
    }

    @Override
    public void run() {
        boolean debug = Apptimize.branchFlag;
        // Polling is on if the global config enables it, or if the debug mode read from the
        // owner's properties is exactly Boolean.TRUE. A null debug mode counts as off.
        boolean polling = Config.pollingEnabled ||
                Boolean.TRUE.equals(ApptimizeManager.getDebugMode(owner.configurableProperties));
        synchronized (Apptimize.lock) {
            boolean initialized = Apptimize.isInitialized();
            if (initialized) {
                Logger.warningTagged(Apptimize.tag, STRINGS[1]);
                if (debug) {
                    Logger.forceLog = !Logger.forceLog;
                }
            }
            if (!initialized || debug) {
                // The check runs first, so MethodHooks.initialize is skipped when the check fails.
                // Either failure only logs a warning, and startup continues.
                if (!Apptimize.hookSetup.check(STRINGS[0]) ||
                        !MethodHooks.initialize(owner.context, Apptimize.environment, polling)) {
                    Logger.warningTagged(Apptimize.tag, STRINGS[2]);
                }
            }

            Apptimize.hookSetup.attach(Apptimize.environment);
            MethodHooks.initFlagByName(Apptimize.environment, owner.context, Apptimize.hookSetup.load(owner
                    .context));
            // Unsupported hooks are reported as an error code, but tracker setup below still goes
            // ahead.
            if (!MethodHooks.isEnabled()) {
                Apptimize.environment.getConfig().report(ErrorCode.HOOKS_UNSUPPORTED);
            }

            Apptimize.hookSetup.commit();

            // Application.ActivityLifecycleCallbacks exists from API 14 (ICE_CREAM_SANDWICH).
            // Older devices instead get a tracker built from the context's class loader, which
            // hooks an Activity only when the context is one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Apptimize.lifecycleTracker = new ActivityLifecycleTracker(owner.context
                        .getClassLoader());
                if (owner.context instanceof Activity) {
                    Apptimize.lifecycleTracker
                            .hookActivity((Activity) owner.context);
                    if (debug) Apptimize.lifecycleTracker = ApplicationLifecycleTracker.create(owner.context);
                }
            } else {
                Apptimize.lifecycleTracker = ApplicationLifecycleTracker.create(owner.context);
            }

            // When no tracker is available, no monitors are built and the monitor fields stored
            // earlier are left unchanged.
            if (Apptimize.lifecycleTracker != null) {
                Apptimize.activityMonitor = new ActivityMonitor(Apptimize.lifecycleTracker, Apptimize.appStateMonitor);
                Apptimize.screenMonitor = new ScreenMonitor(Apptimize.lifecycleTracker, Apptimize.environment, Apptimize.hookSetup);
                if (Apptimize.viewTrackingManager != null) {
                    Apptimize.viewTrackingManager.attach(Apptimize.lifecycleTracker);
                }
            }
        }
    }

    /** Decodes an XOR-encoded string constant; the first character is always decoded. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
