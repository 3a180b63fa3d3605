/*
 * Holds the details of a checksum mismatch: a name, the message's checksum and the local one. When
 * run, it posts a MismatchHandler built from itself to ChecksumHolder.handler through
 * Constants.post.
 */
package com.apptimize;

class ChecksumMismatchRunnable implements Runnable {

    final ChecksumHolder owner;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumMismatchRunnable(ChecksumHolder owner, String name, long msgChecksum, long myChecksum) {
        this.owner = owner;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        Constants.post(
            ChecksumHolder.handler,
            new MismatchHandler(this)
        );
    }
}
