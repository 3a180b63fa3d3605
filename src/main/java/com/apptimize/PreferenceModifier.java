/*
 * A change applied through an editor while the current preferences stay readable.
 */
package com.apptimize;

import android.content.SharedPreferences;

interface PreferenceModifier {
    void modify(SharedPreferences prefs, SharedPreferences.Editor editor);
}
