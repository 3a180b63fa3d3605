package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

class Dispatcher {
    static final String TAG = Dispatcher.class.getSimpleName();

    final Map<String, byte[]> contentCache = new ConcurrentHashMap<>();
    final Map<String, ContentStore> stores = new ConcurrentHashMap<>();
    final ExecutorService executor;

    Dispatcher(ExecutorService executor) {
        this.executor = executor;
    }

    // The remote contents the set's value changes refer to.
    static Set<String> contentUris(ActionFactory experimentSet, ContentStore store) throws SdkException {
        Set<String> uris = new HashSet<>();
        for (Action action : Clause.collectActions(experimentSet.getClauses())) {
            if (action instanceof ClickAction && String.valueOf(((ClickAction) action).getValue()).matches("(?i)https?://.+"))
                uris.add((String) ((ClickAction) action).getValue());
        }
        return uris;
    }

    void registerUris(Set<String> uris) {
    }
}
