/*
 * Wraps one SQLite transaction, begun on the helper's writable database when constructed. Each
 * read hands that database to the owning DatabaseHelper, and callers mark success and then end the
 * transaction.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

public class DatabaseTransaction implements DatabaseSession {

  public DatabaseTransaction(final DatabaseHelper owner) {
    this.owner = owner;
    database = owner.getWritableDatabase();
    database.beginTransaction();
  }

  @Override
  public void setSuccessful() {
    // Without this call before endTransaction, SQLite rolls the work back instead of committing
    // it.
    database.setTransactionSuccessful();
  }

  @Override
  public void endTransaction() {
    try {
      database.endTransaction();
    } finally {
      // Cleared even when ending throws, so any later read passes a null database to the helper.
      database = null;
    }
  }

  @Override
  public String getValue(final String key) {
    return owner.readValue(database, key);
  }

  @Override
  public List<JSONObject> getAll() {
    return owner.readAll(database);
  }

  @Override
  public int getCount() {
    return owner.countRows(database);
  }

  @Override
  public JSONObject getFirst() {
    return owner.readFirst(database);
  }

  protected SQLiteDatabase database;

  final DatabaseHelper owner;
}
