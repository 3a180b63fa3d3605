/*
 * Keeps server-side lists of strings keyed by URI in the dispatcher's content cache. The
 * constructor restores them from the store; after that, each put rewrites the whole set. The
 * stored form is a JSON object that maps each URI to an array of strings. Listeners run on the
 * thread that called put, after the save.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The server-side lists that rules use, by address: kept, saved through the source, and fetched by its dispatcher
// for each new set; the listeners run when a list arrives.
class TagIndex {
    private static final String KEY = "tags";
    private final ExperimentSource source;
    private final Dispatcher dispatcher;
    /**
     * Copy-on-write, so a listener added while put is looping does not break the loop; that put
     * runs only the listeners that were present when it began.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    TagIndex(ExperimentSource source, ClientConfig config, ServerClient client, ActivityTracker tracker,
             ExecutorService executor) {
        this.source = source;
        this.dispatcher = new Dispatcher(this, client, executor);
        // A missing value is read as an empty object, so the first run starts with no lists.
        String saved = ExperimentStore.read(source, KEY);
        // One malformed entry stops the restore at that point: lists read before it stay cached,
        // later ones are skipped, and the error is logged.
        try {
            JSONObject lists = new JSONObject(saved == null ? "{}" : saved);
            for (Iterator<String> uris = lists.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONArray array = lists.getJSONArray(uri);
                Set<String> list = new HashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    // Duplicates within one array collapse in the set; for example ["a","a","b"]
                    // gives {a, b}.
                    list.add(array.getString(i));
                }
                dispatcher.contentCache.put(uri, list);
            }
        } catch (JSONException e) {
            Logger.error(Dispatcher.TAG, "", e);
        }
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    StringSetMapWrapper getSourceTags() {
        return new StringSetMapWrapper(this);
    }

    Dispatcher getDispatcher() {
        return dispatcher;
    }

    Map<String, Set<String>> getAll() {
        // A shallow copy: URIs added or removed later do not show in it, but the sets inside are
        // shared with the cache.
        return new HashMap<>(dispatcher.contentCache);
    }

    // A list has arrived: it is kept with the others, they are saved, and the listeners run.
    void put(String uri, Set<String> list) {
        // Replaces any list already held for the same URI.
        dispatcher.contentCache.put(uri, list);
        try {
            // The whole cache is serialized every time, so the store always holds every list and
            // not only the new one; a serialization error is logged and the listeners still run.
            ExperimentStore.write(source, KEY, JsonConverter.toJsonObject(dispatcher.contentCache).toString());
        } catch (JSONException e) {
            Logger.error(Dispatcher.TAG, "", e);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
