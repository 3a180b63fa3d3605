package com.apptimize;

class PreviewController {
    private final ExperimentManager experimentManager;

    PreviewController(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    void reset() {
        experimentManager.clearOverrides();
    }
}
