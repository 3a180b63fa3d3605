/*
 * Keeps one saved experiment Container as JSON under a database key and caches it in memory. load
 * parses the stored text whenever no cache is held, and save replaces the cache and writes through
 * to the database.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ExperimentStore {
    private static final String TAG = ExperimentStore.class.getSimpleName();
    private final ExperimentSource source;
    private final ClientConfig config;
    private final String key;
    private Container cached;

    ExperimentStore(ExperimentSource source, ClientConfig config, boolean cancelled) {
        this.source = source;
        this.config = config;
        // The cancelled flag picks between two keys, so two stores can hold separate sets.
        this.key = cancelled ? "experiments_cancelled" : "experiments";
    }

    static String read(ExperimentSource source, String key) {
        DatabaseHelper db = source.getDatabase();
        return db.readValue(db.getReadableDatabase(), key);
    }

    static void write(ExperimentSource source, String key, String value) {
        DatabaseHelper db = source.getDatabase();
        db.writeValue(db.getWritableDatabase(), key, value);
    }

    synchronized Container load() {
        // A missing value or a parse failure leaves cached null, so the next load reads the
        // database again.
        if (cached == null) {
            String value = read(source, key);
            try {
                cached = value == null ? null : Container.fromJson(new JSONObject(value), config);
            } catch (JSONException | SdkException e) {
                Logger.error(TAG, "", e);
            }
        }
        return cached;
    }

    synchronized void save(Container container) {
        // The cache is set before serializing, so if toJson throws, the cache holds the new
        // container while the database keeps the old text.
        cached = container;
        try {
            write(source, key, container.toJson().toString());
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
    }
}
