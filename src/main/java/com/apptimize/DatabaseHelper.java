/*
 * Opens one SQLite file per DbType and offers row helpers over two tables: a key/value table and a
 * queue of JSON rows ordered by autoincrement id. Every helper takes the SQLiteDatabase from its
 * caller, so the sessions returned by openSession and openWriteSession decide when the database is
 * opened and what runs together. getSource hands out a LazyDbProvider for the same type.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String VALUES = "kv";
    private static final String ROWS = "queue";

    DatabaseHelper(Context context, DbType type) {
        // The file name comes from the enum constant, so MAIN opens sdk_main.db and CANCELLED
        // opens sdk_cancelled.db; at version 1 with an empty onUpgrade the tables come from
        // onCreate alone.
        super(context, "sdk_" + type.name().toLowerCase() + ".db", null, 1);
    }

    static ExperimentSource getSource(Context context, DbType type, ThreadPoolExecutor executor) {
        return new LazyDbProvider(context, type, executor);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + VALUES + " (key TEXT PRIMARY KEY, value TEXT)");
        // AUTOINCREMENT never reuses an id, so id order stays insertion order even after deletes.
        db.execSQL("CREATE TABLE " + ROWS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    DatabaseSession openSession() {
        return new DatabaseTransaction(this);
    }

    SettingsWriter openWriteSession() {
        return new SettingsWriter(this);
    }

    String readValue(SQLiteDatabase db, String key) {
        try (Cursor c = db.query(VALUES, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null)) {
            // Null when the key is absent; try-with-resources closes the cursor on every path.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    void writeValue(SQLiteDatabase db, String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        // CONFLICT_REPLACE on the key primary key turns a second insert for a key into a replace,
        // so this is an upsert.
        db.insertWithOnConflict(VALUES, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void removeValue(SQLiteDatabase db, String key) {
        db.delete(VALUES, "key = ?", new String[]{key});
    }

    List<JSONObject> readAll(SQLiteDatabase db) {
        // Oldest row first; rows whose JSON fails to parse are logged and left out.
        return readRows(db, "id", null);
    }

    // The newest row: the event log goes on from its sequence number and clock
    JSONObject readFirst(SQLiteDatabase db) {
        List<JSONObject> rows = readRows(db, "id DESC", "1");
        // Null when the table is empty, and also when the newest row fails to parse, since no
        // older row is tried.
        return rows.isEmpty() ? null : rows.get(0);
    }

    int countRows(SQLiteDatabase db) {
        // Counts every row, including unparsable ones that readAll drops, so the two counts can
        // differ.
        return (int) DatabaseUtils.queryNumEntries(db, ROWS);
    }

    void insertRow(SQLiteDatabase db, JSONObject json) {
        ContentValues row = new ContentValues();
        row.put("json", json.toString());
        db.insert(ROWS, null, row);
    }

    void deleteFirstRows(SQLiteDatabase db, int count) {
        // Deletes the count rows with the lowest ids, e.g. ids 3, 4, 7 with count 2 leaves only 7;
        // zero deletes nothing, and a negative count deletes every row because SQLite treats a
        // negative LIMIT as no limit.
        db.execSQL("DELETE FROM " + ROWS + " WHERE id IN (SELECT id FROM " + ROWS + " ORDER BY id LIMIT ?)",
                new Object[]{count});
    }

    private List<JSONObject> readRows(SQLiteDatabase db, String order, String limit) {
        List<JSONObject> rows = new ArrayList<>();
        // A null limit leaves out the LIMIT clause, so readAll gets every row.
        try (Cursor c = db.query(ROWS, new String[]{"json"}, null, null, null, null, order, limit)) {
            while (c.moveToNext()) {
                try {
                    // Each bad row is skipped on its own, so one corrupt entry does not hide the
                    // rows after it.
                    rows.add(new JSONObject(c.getString(0)));
                } catch (JSONException e) {
                    Logger.error(TAG, "bad row", e);
                }
            }
        }
        return rows;
    }
}
