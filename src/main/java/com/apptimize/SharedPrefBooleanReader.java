/*
 * When run, reads one boolean from the preferences the owner supplies for the context and stores
 * it in a shared AtomicReference, so whoever holds that reference can read the result after run
 * completes.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

class SharedPrefBooleanReader implements Runnable {

    final PreferenceStore owner;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final boolean defValue;

    SharedPrefBooleanReader(PreferenceStore owner, AtomicReference value, Context appContext, String key, boolean defValue) {
        this.owner = owner;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        SharedPreferences prefs = this.owner.getFlags(appContext);
        // getBoolean returns defValue when the key is absent; a stored value of another type makes
        // Android throw ClassCastException.
        this.value.set(
            prefs.getBoolean(
                key,
                defValue
            )
        );
    }
}
