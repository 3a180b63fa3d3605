/*
 * An immutable pair that LoadTask builds from the file's last-modified time and its trimmed UTF-8
 * text.
 */
package com.apptimize;

import java.util.Date;

/** A record file read back: when it was written and what it says. */
class LoadResult {
    private final Date timestamp;
    private final String details;

    LoadResult(Date timestamp, String details) {
        this.timestamp = timestamp;
        this.details = details;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getDetails() {
        return details;
    }
}
