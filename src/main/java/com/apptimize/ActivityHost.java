/*
 * Receiver of activities. The static onActivity helper only forwards to handleActivity, while
 * resumes arrive separately through onActivityResumed.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Receives activities handed over by its callbacks.
 */
interface ActivityHost {
    void handleActivity(Activity activity);

    void onActivityResumed(Activity activity);

    static void onActivity(ActivityHost host, Activity activity) {
        host.handleActivity(activity);
    }
}
