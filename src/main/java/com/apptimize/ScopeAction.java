package com.apptimize;

class ScopeAction implements Runnable {
    final ExperimentManager manager;

    ScopeAction(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.persistAttributes();
    }
}
