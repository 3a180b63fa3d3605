/*
 * Runnable that calls onExperimentsProcessed on the listeners held by the experiment manager,
 * which it reaches through the given ReportRunnable.
 */
package com.apptimize;

class ExperimentsNotifier implements Runnable {

    final ReportRunnable reportRunnable;
    ExperimentsNotifier(ReportRunnable owner) {
        reportRunnable = owner;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener l : reportRunnable.experimentManager.processedListeners) {
            l.onExperimentsProcessed();
            if (DebugFlags.level != 0) {
                break;
            }
        }
    }
}
