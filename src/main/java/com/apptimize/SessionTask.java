/*
 * Contract for start, pause and stop, plus a checksum value.
 */
package com.apptimize;

public interface SessionTask {
    long getChecksum();

    void pause();

    void start();

    void stop();
}
