/*
 * One shared instance opens three preference files by name through the application context:
 * general preferences, boolean flags and string lists. After init has run, every open uses
 * MODE_MULTI_PROCESS, so values written by another process are reloaded; before that, files open
 * as MODE_PRIVATE. Writes use commit, so they reach storage before the call returns.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

final class PreferenceStore {
    private static final String NAME = "sdk_prefs";
    private static final String FLAGS = "sdk_flags";
    private static final String LISTS = "sdk_lists";
    private static final PreferenceStore INSTANCE = new PreferenceStore();
    private volatile boolean multiprocess;

    static PreferenceStore getInstance() {
        return INSTANCE;
    }

    void init(Context context) {
        // The flag is volatile, so opens on other threads switch mode as soon as init sets it.
        multiprocess = true;
        getPreferences(context);
    }

    SharedPreferences getPreferences(Context context) {
        return open(context, NAME);
    }

    SharedPreferences getFlags(Context context) {
        return open(context, FLAGS);
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences open(Context context, String name) {
        return context.getApplicationContext().getSharedPreferences(name,
                multiprocess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    // the kill switch's device lists, in a file of their own: their hidden keys read as the GUID's
    String getString(Context context, String key, String defValue) {
        return open(context, LISTS).getString(key, defValue);
    }

    void putString(Context context, String key, String value) {
        open(context, LISTS).edit().putString(key, value).commit();
    }

    boolean getBoolean(Context context, String key, boolean defValue) {
        // The reader runs on the calling thread, and its result is unboxed on return, so a reader
        // that never sets the reference makes this throw NullPointerException.
        AtomicReference<Boolean> value = new AtomicReference<>();
        new SharedPrefBooleanReader(this, value, context, key, defValue).run();
        return value.get();
    }

    void putBoolean(Context context, String key, boolean value) {
        getFlags(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Synchronized so that two migrations in this process do not interleave their read and commit
     * steps on the general preferences.
     */
    synchronized void migrate(Context context, PreferenceModifier modifier) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        modifier.modify(prefs, editor);
        editor.commit();
    }
}
