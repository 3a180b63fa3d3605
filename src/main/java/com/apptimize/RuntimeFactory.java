/*
 * Builds the PreviewController from the given collaborators, with the cache timeout read from the
 * properties through ApptimizeManager.getCacheTimeout. The controller is registered as the
 * session's listener and as an app state listener before its first fetch is started, and is then
 * returned to the caller.
 */
package com.apptimize;

import java.util.Properties;

final class RuntimeFactory {
    private RuntimeFactory() {
    }

    static PreviewController create(ServerClient serverClient, ExperimentManager experimentManager, Properties configurableProperties,
            Object resultListener, PendingEvents pendingCalls, AppStateMonitor appStateMonitor, Session clock,
            ClientConfig config, boolean developerMode) {
        PreviewController runtime = new PreviewController(experimentManager, serverClient, config,
                ApptimizeManager.getCacheTimeout(configurableProperties), developerMode, resultListener, pendingCalls);
        clock.setListener(runtime);
        appStateMonitor.addListener(runtime);
        runtime.fetch();
        return runtime;
    }
}
