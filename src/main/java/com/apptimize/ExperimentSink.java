/*
 * Interface for posting a task tied to an experiment, with one method for immediate posting and
 * one for delayed posting.
 */
package com.apptimize;

public interface ExperimentSink {

    void postDelayed(ExperimentBase experiment, Runnable task);

    void post(ExperimentBase experiment, Runnable task);
}
