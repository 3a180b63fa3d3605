/*
 * Insertion-ordered map that drops its oldest entry whenever a put leaves the size above
 * maxEntries; with a limit of 2 holding a and b, putting c evicts a.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoundedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private final int maxEntries;

    public BoundedLinkedHashMap(int maxEntries){
        super(maxEntries);
        this.maxEntries = maxEntries;
    }
    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxEntries;
    }

}
