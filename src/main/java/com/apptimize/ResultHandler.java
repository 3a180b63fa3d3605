/*
 * Forwards each refresh result, with its forced flag, to the experiment manager.
 */
package com.apptimize;

class ResultHandler {
    final ExperimentManager manager;

    ResultHandler(ExperimentManager manager) {
        this.manager = manager;
    }

    void onResult(boolean forced, RefreshResult result) {
        manager.applyRefresh(forced, result);
    }
}
