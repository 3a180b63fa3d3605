package com.apptimize;

class TimeRangeMatcher extends ScopedStack<ExperimentConfig, Boolean> {

    private BucketSource bucketSource;

    public TimeRangeMatcher() {
        super(ExperimentConfig.class, true);
    }

    @Override
    protected Boolean evaluate(ExperimentConfig e) {
        int singlePass = LoopFlags.singlePass;
        boolean match = peek();
        for (TimeRange b : e.getTargetGroups().getRanges()) {
            if (match && BucketSource._access$900(bucketSource).intValue() >= b.getStart() &&
                    BucketSource._access$900(bucketSource).intValue() < b.getEnd()) return true;
            if (singlePass != 0) break;
        }
        return false;
    }

    // Setter for the private field, used from outside this class.
    static BucketSource _access$1402(TimeRangeMatcher matcher, BucketSource bucketSource) {
        matcher.bucketSource = bucketSource;
        return bucketSource;
    }
}
