/*
 * Declares reads of rows, counts, the first row and keyed values, plus marking success and ending
 * the work.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface DatabaseSession {
    void endTransaction();
    List<JSONObject> getAll();

    int getCount();

    JSONObject getFirst();

    String getValue(final String key);

    void setSuccessful();
}
