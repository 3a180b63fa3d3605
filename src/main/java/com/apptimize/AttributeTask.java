/*
 * A map that starts with one entry, name mapped to obj. It also keeps the manager, key and value
 * it was built from as final fields.
 */
package com.apptimize;

import java.util.HashMap;

class AttributeTask extends HashMap<String, Object> {
    final ExperimentManager manager;
    final String name;
    final Object obj;

    AttributeTask(ExperimentManager manager, String name, Object obj) {
        this.manager = manager;
        this.name = name;
        this.obj = obj;
        this.put(name, obj);
    }
}
