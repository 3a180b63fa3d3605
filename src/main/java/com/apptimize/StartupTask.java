/*
 * When run, uploads results through flusher.manager, but only if the configuration's logger is
 * enabled and the manager is present; otherwise it does nothing.
 */
package com.apptimize;

class StartupTask implements Runnable {

    final EventFlusher flusher;
    final ClientConfig env;
    
    StartupTask(final EventFlusher flusher, final ClientConfig configuration) {
        this.flusher = flusher;
        this.env = configuration;
    }
    
    public void run() {
        if (!env.getLogger().isEnabled()) {
            return;
        }

        if (flusher.manager != null) {
            flusher.manager.uploadResults();
        }
    }
}
