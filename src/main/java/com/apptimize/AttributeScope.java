/*
 * Filter that decides, entry by entry, which attributes belong to a scope; AttributeStore passes
 * it to AttributeMap.filter.
 */
package com.apptimize;

import java.util.Map;

interface AttributeScope {
    boolean accept(Map.Entry<String, Object> entry);
}
