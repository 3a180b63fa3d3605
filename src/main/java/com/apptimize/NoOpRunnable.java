/*
 * A Runnable whose run returns at once without using the ExperimentManager it holds.
 */
package com.apptimize;

class NoOpRunnable
        implements Runnable
{
    final ExperimentManager experimentManager;

    NoOpRunnable(ExperimentManager experimentManager)
    {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {}
}
