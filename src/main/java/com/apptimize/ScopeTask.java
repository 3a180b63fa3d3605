/*
 * Calls manager.persistAttributes on whatever thread executes it.
 */
package com.apptimize;

class ScopeTask implements Runnable {
    final ExperimentManager manager;

    ScopeTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.persistAttributes();
    }
}
