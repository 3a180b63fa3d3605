package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

class TagIndex {
    private final Map<String, Set<String>> tags = new HashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    TagIndex(ExperimentSource source, ClientConfig config, ServerClient client, ActivityTracker tracker,
             ExecutorService executor) {
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    StringSetMapWrapper getSourceTags() {
        return new StringSetMapWrapper(this);
    }

    synchronized Map<String, Set<String>> getTags() {
        return new HashMap<>(tags);
    }

    synchronized Map<String, Set<String>> getAll() {
        return new HashMap<>(tags);
    }
}
