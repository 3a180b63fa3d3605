/*
 * A database transaction whose operations each delegate to its owner with the transaction's own
 * database, so every change joins that transaction.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

class SettingsWriter extends DatabaseTransaction {
    SettingsWriter(DatabaseHelper owner) {
        super(owner);
    }

    void put(String key, String value) {
        owner.writeValue(database, key, value);
    }

    void remove(String key) {
        owner.removeValue(database, key);
    }

    void add(JSONObject row) {
        owner.insertRow(database, row);
    }

    void delete(List<JSONObject> sentRows) {
        // Only the list's size is used: three sent rows remove the first three stored rows,
        // whatever they contain, so the rows must have been taken from the front.
        owner.deleteFirstRows(database, sentRows.size());
    }
}
