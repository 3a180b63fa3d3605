/*
 * Exposes a TagIndex as a map from key to a set of strings; getSetsByKey returns TagIndex.getAll
 * directly, with no copy made here.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class StringSetMapWrapper
{
    final TagIndex tagIndex;

    public StringSetMapWrapper(TagIndex tagIndex)
    {
        this.tagIndex = tagIndex;
    }

    public Map<String, Set<String>> getSetsByKey() {
        return tagIndex.getAll();
    }
}
