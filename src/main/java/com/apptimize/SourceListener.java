/*
 * Keeps a reference to an ExperimentManager and has no behaviour of its own.
 */
package com.apptimize;

class SourceListener {
    final ExperimentManager manager;

    SourceListener(ExperimentManager manager) {
        this.manager = manager;
    }
}
