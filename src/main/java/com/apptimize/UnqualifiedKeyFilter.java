/*
 * Accepts a map entry only when AttributeType.DEFAULT returns null as the unqualified key for that
 * entry's key.
 */
package com.apptimize;

import java.util.Map;

final class UnqualifiedKeyFilter implements AttributeScope
{

    @Override
    public boolean accept(final Map.Entry<String, Object> entry)
    {
        return AttributeType.DEFAULT.getUnqualifiedKey(entry.getKey()) == null;
    }
}
