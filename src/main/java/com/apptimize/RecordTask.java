/*
 * Captures the arguments of a recordEvent call so it can run later as a Runnable, passing the
 * experiment set, name, type and flag unchanged to the manager.
 */
package com.apptimize;

class RecordTask implements Runnable {
    final ExperimentManager manager;
    final ActionFactory experimentSet;
    final String name;
    final String type;
    final boolean flag;

    RecordTask(ExperimentManager manager, ActionFactory experimentSet, String name, String type, boolean flag) {
        this.manager = manager;
        this.experimentSet = experimentSet;
        this.name = name;
        this.type = type;
        this.flag = flag;
    }

    @Override
    public void run() {
        manager.recordEvent(experimentSet, name, type, flag);
    }
}
