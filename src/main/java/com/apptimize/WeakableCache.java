/*
 * The backing map is chosen once in the constructor. Both modes share the same synchronized
 * accessors and differ only in whether keys are held weakly.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Map that optionally holds its keys weakly, so that entries can be cleaned up by the GC
 * once their keys are no longer referenced elsewhere.
 * @param <K>  Key type
 */
public class WeakableCache<K> {

    /**
     * Each key holds one CacheEntry. Because putValue and putList both replace the whole entry, a
     * putList for a key discards any earlier putValue for that key.
     */
    private final Map<K, CacheEntry> entries;

    public WeakableCache(boolean useWeakReferences) {
        boolean enabled = CacheFlags.logToggle;
        if (useWeakReferences) {
            entries = new WeakHashMap<K, CacheEntry>();
            if (!enabled) {
                return;
            }
        } else {
            entries = new HashMap<K, CacheEntry>();
        }
    }

    public synchronized ActivityEntry getValue(K var) {
        // Both a missing key and an entry that yields no value give null.
        CacheEntry entry = entries.get(var);
        return entry != null ? entry.getValue() : null;
    }

    public synchronized void putValue(K key, ActivityEntry value) {
        entries.put(key, CacheEntry.ofValue(value));
    }

    public synchronized List<BindingList> getList(K key) {
        // Both a missing key and an entry that yields no list give null.
        CacheEntry entry = entries.get(key);
        return entry != null ? entry.getList() : null;
    }

    public synchronized void putList(K key, List<BindingList> value) {
        entries.put(key, CacheEntry.ofList(value));
    }

    public synchronized void remove(K key) {
        entries.remove(key);
    }

    public synchronized Collection<ActivityEntry> values() {
        boolean toggle = CacheFlags.logToggle;
        // Collects only the entries whose value is non-null into a new list.
        Collection<ActivityEntry> result = new ArrayList<ActivityEntry>();
        for (CacheEntry entry : entries.values()) {
            if (entry.getValue() != null) {
                result.add(entry.getValue());
            }
            if (toggle) {
                Logger.forceLog = !Logger.forceLog;
                break;
            }
        }
        return result;
    }

    public synchronized Set<K> keys() {
        // Returns the map's live key-set view, which reflects later puts and removes.
        return entries.keySet();
    }
}
