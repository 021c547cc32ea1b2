/*
 * Persists queued events in one SQLite table through the platform's SQLiteOpenHelper. Rows hold a
 * key, a data string and a retry counter. addEvent appends rows, getBlock reads the oldest ones,
 * and the delete methods remove rows by key, by id or all at once. The helper opens the readable
 * or writable database lazily on each call, so no explicit open step is needed.
 */
package com.mileren.newton.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mileren.newton.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue's table of events waiting to be sent.
 */
class CrudAdapter extends SQLiteOpenHelper {
    private static final String TAG = CrudAdapter.class.getCanonicalName();
    private static final String DATABASE = "newton_queue.db";
    private static final String TABLE = "events";

    CrudAdapter(Context context) {
        // The schema version is 1 and onUpgrade is empty, so raising the version here would leave
        // the existing table unchanged.
        super(context, DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused, so ordering by id is insertion order. New
        // rows start with retry_count 0.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, data TEXT, retry_count INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void DumpToLog() {
        // Passing null columns returns them in table order (id, key, data, retry_count), which is
        // what the indexes 0 to 3 below rely on.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        Log.v(TAG, "DumpToLog: " + cursor.getCount() + " rows");
        while (cursor.moveToNext()) {
            Log.v(TAG, cursor.getLong(0) + " " + cursor.getString(1) + " retries=" + cursor.getInt(3) + " " + cursor.getString(2));
        }
        cursor.close();
    }

    int getSize() {
        // The row count comes back as a long and is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    void addEvent(String key, String data) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("data", data);
        getWritableDatabase().insert(TABLE, null, values);
    }

    void remove_all() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    void deleteByKey(String key) {
        // key is not unique, so this removes every row sharing that key. The same holds for
        // incrementRetryCounter below.
        getWritableDatabase().delete(TABLE, "key = ?", new String[]{key});
    }

    /**
     * The id arrives as text because getBlock hands ids out as the text prefix of each entry.
     */
    void deleteById(String id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    void incrementRetryCounter(String key) {
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET retry_count = retry_count + 1 WHERE key = ?", new Object[]{key});
    }

    /**
     * The n oldest rows, each as "<row id>,<data>".
     */
    List<String> getBlock(int n) {
        List<String> block = new ArrayList<>();
        // The limit is given as a string, with rows ordered oldest first. A limit of "0" returns
        // no rows, and SQLite treats a negative limit as no limit.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "data"}, null, null, null, null, "id", String.valueOf(n));
        while (cursor.moveToNext()) {
            // For example, row 7 with data {"a":1} becomes "7,{\"a\":1}". Readers must split at
            // the first comma only, because data may contain commas.
            block.add(cursor.getLong(0) + "," + cursor.getString(1));
        }
        cursor.close();
        return block;
    }
}
