package com.apptimize;

final class RuntimeFactory {
    private RuntimeFactory() {
    }

    static PreviewController create(ExperimentManager experimentManager, boolean developerMode) {
        return developerMode ? new PreviewController(experimentManager) : null;
    }
}
