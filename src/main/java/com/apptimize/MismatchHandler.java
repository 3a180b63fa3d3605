/*
 * Logs a warning with the mismatch's name, then the message's checksum and the local checksum,
 * separated by spaces.
 */
package com.apptimize;

class MismatchHandler implements Runnable {
    final ChecksumMismatchRunnable mismatch;

    MismatchHandler(ChecksumMismatchRunnable mismatch) {
        this.mismatch = mismatch;
    }

    @Override
    public void run() {
        Logger.warning(ExperimentSyncer.TAG, mismatch.name + " " + mismatch.msgChecksum + " " + mismatch.myChecksum);
    }
}
