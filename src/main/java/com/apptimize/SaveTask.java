/*
 * Runs store.saveValues on whatever thread executes it.
 */
package com.apptimize;

final class SaveTask implements Runnable {
    final SettingsStore store;

    SaveTask(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.saveValues();
    }
}
