/*
 * Immutable holder of a single Integer bucket, which may be null.
 */
package com.apptimize;

// The user's traffic bucket, matched against the target-group ranges.
class BucketSource {
    private final Integer bucket;

    BucketSource(Integer bucket) {
        this.bucket = bucket;
    }

    Integer getBucket() {
        return bucket;
    }
}
