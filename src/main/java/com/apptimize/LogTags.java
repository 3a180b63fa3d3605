/*
 * Holds the log tag for payload messages, taken from PayloadHeader's simple class name.
 */
package com.apptimize;

final class LogTags {
    static final String PAYLOAD = PayloadHeader.class.getSimpleName();

    private LogTags() {
    }
}
