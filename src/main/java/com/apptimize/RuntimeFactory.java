package com.apptimize;

final class RuntimeFactory {
    private RuntimeFactory() {
    }

    static PreviewController create(ServerClient serverClient, ExperimentManager experimentManager, Session clock) {
        PreviewController runtime = new PreviewController(experimentManager, serverClient);
        clock.setListener(runtime);
        Apptimize.mainHandler.addListener(runtime);
        runtime.fetch();
        return runtime;
    }
}
