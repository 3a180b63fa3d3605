/*
 * Holds cached list contents by address and a build context per set, shared across threads through
 * concurrent and synchronized maps. ExperimentRegistry stores a context for each new set,
 * contentUris walks a set to collect the addresses its rules use, and registerUris trims the cache
 * to those addresses.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

// Fetches the server-side lists a set's rules use, through its CallbackDispatcher.
class Dispatcher {
    static final String TAG = Dispatcher.class.getSimpleName();

    final Map<String, Set<String>> contentCache = new ConcurrentHashMap<>();
    // the context in which each set's list addresses are built, by the set's key
    final Map<String, SyncContext> contexts = Collections.synchronizedMap(new HashMap<String, SyncContext>());
    final ExecutorService executor;
    final TagIndex index;
    final ServerClient client;
    final CallbackDispatcher sink = new CallbackDispatcher(this);

    Dispatcher(TagIndex index, ServerClient client, ExecutorService executor) {
        this.index = index;
        this.client = client;
        this.executor = executor;
    }

    // The addresses of the lists the set's rules use: the collector sees each node, then its children.
    static Set<String> contentUris(ActionFactory experimentSet, SyncContext scope) throws SdkException {
        ResourceCollector collector = new ResourceCollector(scope);
        OrPredicate walk = new OrPredicate(collector, null);
        // right is set after construction because the child matcher must refer back to walk; that
        // loop is what makes the walk go down every level.
        walk.right = new AnyChildMatcher(walk);
        experimentSet.matches(walk);
        return ResourceCollector.getCollected(collector);
    }

    // Only the lists of the latest set are kept.
    void registerUris(Set<String> uris) {
        // Removing through the key view drops those entries, and addresses not yet cached are not
        // added, e.g. a cache of {a, b} with uris {b, c} leaves {b}.
        contentCache.keySet().retainAll(uris);
    }
}
