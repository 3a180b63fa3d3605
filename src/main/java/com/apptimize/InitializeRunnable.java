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
        boolean debug = Apptimize.debug;
        boolean polling = Config.pollingEnabled ||
                ApptimizeManager.isPollingEnabled(owner.configurableProperties);
        synchronized (Apptimize.lock) {
            boolean initialized = Apptimize.isInitialized();
            if (initialized) {
                AppLog.warningTagged(Apptimize.tag, STRINGS[1]);
                if (debug) {
                    AppLog.forceLog = !AppLog.forceLog;
                }
            }
            if (!initialized || debug) {
                if (!Apptimize.environment.check(STRINGS[0]) ||
                        !MethodHooks.install(owner.context, Apptimize.taskQueue, polling)) {
                    AppLog.warningTagged(Apptimize.tag, STRINGS[2]);
                }
            }

            Apptimize.environment.attach(Apptimize.taskQueue);
            MethodHooks.configure(Apptimize.taskQueue, owner.context, Apptimize.environment.load(owner
                    .context));
            if (!MethodHooks.isSupported()) {
                Apptimize.taskQueue.getErrorReporter().report(ErrorCode.HOOKS_UNSUPPORTED);
            }

            Apptimize.environment.commit();

            if (Build.VERSION.SDK_INT < 14) {
                Apptimize.lifecycleTracker = new ActivityLifecycleTracker(owner.context
                        .getClassLoader());
                if (owner.context instanceof Activity) {
                    Apptimize.lifecycleTracker
                            .trackActivity((Activity) owner.context);
                    if (debug) Apptimize.lifecycleTracker = ApplicationLifecycleTracker.create(owner.context);
                }
            } else {
                Apptimize.lifecycleTracker = ApplicationLifecycleTracker.create(owner.context);
            }

            if (Apptimize.lifecycleTracker != null) {
                Apptimize.activityMonitor = new ActivityMonitor(Apptimize.lifecycleTracker, Apptimize.taskQueue, Apptimize.environment);
                Apptimize.screenMonitor = new ScreenMonitor(Apptimize.lifecycleTracker, Apptimize.taskQueue, Apptimize.environment);
            }
        }
    }

    /** Decodes an XOR-encoded string constant; the first character is always decoded. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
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
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
