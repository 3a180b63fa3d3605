/*
 * Tests whether the bucket from the injected BucketSource falls in the half-open range [start,
 * end) of any target rule of an ExperimentConfig. The bucket source must be set through the setter
 * before evaluate runs.
 */
package com.apptimize;

class TimeRangeMatcher extends ScopedStack<ExperimentConfig, Boolean> {

    private BucketSource bucketSource;

    public TimeRangeMatcher() {
        super(ExperimentConfig.class, true);
    }

    @Override
    protected Boolean evaluate(ExperimentConfig e) {
        int singlePass = LoopFlags.singlePass;
        // A false top-of-stack value means no rule can match; no rules at all also gives false.
        boolean match = peek();
        for (TargetConstraint b : e.getTargetGroups().getRules()) {
            // With start 0 and end 50, bucket 49 matches and bucket 50 does not.
            if (match && bucketSource.getBucket().intValue() >= b.getStart() &&
                    bucketSource.getBucket().intValue() < b.getEnd()) return true;
            if (singlePass != 0) break;
        }
        return false;
    }

    // Setter for the private field, used from outside this class.
    static BucketSource setBucketSource(TimeRangeMatcher matcher, BucketSource bucketSource) {
        matcher.bucketSource = bucketSource;
        return bucketSource;
    }
}
