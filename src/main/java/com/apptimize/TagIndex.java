package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

class TagIndex {
    TagIndex(ExperimentSource source, ClientConfig config, ServerClient client, ActivityTracker tracker,
             ExecutorService executor) {
    }

    void addListener(Runnable listener) {
    }

    StringSetMapWrapper getSourceTags() {
        return new StringSetMapWrapper(this);
    }

    Map<String, Set<String>> getAll() {
        return new HashMap<>();
    }
}
