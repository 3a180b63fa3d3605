/*
 * An immutable pair of a tracker and the activity it should have current; it keeps strong
 * references to both.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Holds the activity that ActivityTracker is expected to have current when its ExpectedActivityTask runs.
 */
class ExpectedActivityWatcher {
    final ActivityTracker tracker;
    final Activity expectedActivity;

    ExpectedActivityWatcher(ActivityTracker tracker, Activity expectedActivity) {
        this.tracker = tracker;
        this.expectedActivity = expectedActivity;
    }
}
