/*
 * Runs each posted task at once on the caller's thread and ignores the experiment; postDelayed
 * does not delay.
 */
package com.apptimize;

final class DefaultExperimentSink implements ExperimentSink {
    @Override
    public void postDelayed(ExperimentBase experiment, Runnable task) {
        task.run();
    }

    @Override
    public void post(ExperimentBase experiment, Runnable task) {
        task.run();
    }
}
