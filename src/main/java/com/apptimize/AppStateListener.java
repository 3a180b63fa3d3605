/*
 * Whole-app foreground and background callbacks; onBackground carries the activity whose stop
 * caused it.
 */
package com.apptimize;

import android.app.Activity;

interface AppStateListener {
    void onForeground();

    void onBackground(Activity activity);
}
