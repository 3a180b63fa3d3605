/*
 * Listens to activity lifecycle events and acts only on resumes: each resume is reported to the
 * current ApptimizeManager as a screen action named by the activity's class.
 */
package com.apptimize;

import android.app.Activity;

import java.util.HashMap;

// Counts each resumed activity as a screen view.
final class ScreenMonitor implements ActivityListener {

    ScreenMonitor(LifecycleSource source, ClientConfig config, HookSetup hookSetup) {
        // Registers itself during construction; the config and hook setup arguments are not kept.
        source.addListener(this);
    }

    @Override
    public void onCreated(Activity activity) {
    }

    @Override
    public void onStarted(Activity activity) {
    }

    @Override
    public void onResumed(Activity activity) {
        // Before the SDK has a current manager the resume is dropped, not queued.
        ApptimizeManager manager = Apptimize.current();
        if (manager != null) {
            // Named by the fully qualified class name, with a fresh empty map each time, so every
            // resume, including a return to an earlier activity, counts again.
            manager.trackAction(activity.getClass().getName(), SyncKey.SCREEN, new HashMap<String, Object>());
        }
    }

    @Override
    public void onPaused(Activity activity) {
    }

    @Override
    public void onStopped(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
    }
}
