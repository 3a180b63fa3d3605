/*
 * A DatabaseSession in which every operation does nothing. Transaction calls are ignored, getValue
 * and getFirst return null, getAll returns an empty list and getCount returns 0.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoOpCallbacks
        implements DatabaseSession
{
    final DatabaseHelper owner;

    public NoOpCallbacks(DatabaseHelper owner)
    {
        this.owner = owner;
    }

    @Override
    public void setSuccessful() {}

    @Override
    public void endTransaction() {}

    @Override
    public String getValue(String key)
    {
        return null;
    }

    @Override
    public List<JSONObject> getAll()
    {
        // A new list on each call, so a caller that adds to it does not affect later results.
        return new ArrayList<>();
    }

    @Override
    public int getCount()
    {
        return 0;
    }

    @Override
    public JSONObject getFirst()
    {
        return null;
    }
}
