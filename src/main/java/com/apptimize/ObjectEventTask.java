/*
 * Running the task stores the action code as the entry's lastAction and replaces any earlier one,
 * so the entry reflects the latest event that ran.
 */
package com.apptimize;

/** Records an object's event on its tracked entry, on the tracker's thread. */
class ObjectEventTask implements Runnable {
    final int action;
    final TrackedObject entry;

    ObjectEventTask(ObjectEventListener listener, Object sender, int action, TrackedObject entry) {
        this.action = action;
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.lastAction = action;
    }
}
