/*
 * Looks up a class by name at runtime and hooks three of its methods, each routed to its own
 * handler bound to this binder. The binder is built from an ApptimizeManager and keeps that
 * manager's ExperimentManager for the handlers.
 */
package com.apptimize;

import android.content.Context;

final class AttributeBinder {
    static final String TAG = AttributeBinder.class.getSimpleName();
    // The analytics library's class and method names are hidden strings, held empty
    private static final String[] strings = {"", "", "", ""};
    final ExperimentManager experimentManager;

    private AttributeBinder(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    static AttributeBinder create(Context context, ApptimizeManager manager) {
        return new AttributeBinder(manager.getExperimentManager());
    }

    void attach(PendingEvents events) {
        try {
            // If the class cannot be found, ClassNotFoundException skips all three registrations
            // and is only logged at info level.
            Class<?> target = Class.forName(strings[0]);
            MethodHooks.registerHierarchy(target, strings[1], new EventSendHandler(this));
            MethodHooks.registerHierarchy(target, strings[2], new FieldSyncHandler(this));
            MethodHooks.registerHierarchy(target, strings[3], new ClearStateHandler(this));
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, strings[0], e);
        }
    }
}
