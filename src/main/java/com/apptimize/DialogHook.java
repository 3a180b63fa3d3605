/*
 * For each listener it makes a new ValueHolder for the dialog and passes it with the decor view of
 * the dialog's window.
 */
package com.apptimize;

import android.app.Dialog;
import java.lang.reflect.Method;

/**
 * Tells the listeners of DialogWindowHooks that a dialog is showing its window.
 */
final class DialogHook extends Interceptor {
    final DialogWindowHooks owner;

    DialogHook(DialogWindowHooks owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        Dialog dialog = (Dialog) target;
        for (ViewListener listener : owner.listeners) {
            // getDecorView creates the window's decor view if there is none yet.
            listener.onViewEvent(new ValueHolder(dialog), dialog.getWindow().getDecorView());
        }
    }
}
