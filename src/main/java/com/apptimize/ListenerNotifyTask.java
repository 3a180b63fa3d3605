/*
 * Runnable that passes the manager's current snapshot and the owner's result to each registered
 * data listener.
 */
package com.apptimize;

class ListenerNotifyTask implements Runnable {
    final ResultsUpdateTask owner;

    ListenerNotifyTask(ResultsUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Read once per run; any nonzero value stops the loop after the first listener, and
        // getCurrentSnapshot is called again for every listener.
        int stopAfterFirst = DebugFlags.stopAfterFirst;
        for (DataListener listener : owner.manager.dataListeners) {
            listener.onResultsChanged(owner.manager.getCurrentSnapshot(), owner.result);
            if (stopAfterFirst != 0) {
                break;
            }
        }
    }
}
