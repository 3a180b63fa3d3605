/*
 * Callback taking one activity; ActivityActionTask wraps it in a Runnable.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work to run on the UI thread of an activity.
 */
interface ActivityAction {
    void perform(Activity activity);
}
