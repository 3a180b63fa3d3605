/*
 * Handles object events for the view-tracking manager. An event for an object found in the
 * manager's caches posts an ObjectEventTask to its tracker and asks its reporter for an update.
 * Events for objects not in the caches are dropped.
 */
package com.apptimize;

class ObjectEventListener implements ObjectListener {
    final ViewTrackingManager manager;

    ObjectEventListener(ViewTrackingManager _manager) {
        this.manager = _manager;
    }

    @Override
    public void onObjectEvent(Object sender, int action) {
        TrackedObject entry = this.manager.objectCaches.lookup(sender);
        if (entry != null) {
            this.manager.tracker.post(new ObjectEventTask(this, sender, action, entry));
            this.manager.reporter.requestUpdate();
        }
    }
}
