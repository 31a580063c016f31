/*
 * Keeps settings in a HashMap mirrored by a two-column SQLite table. Every method is synchronized
 * on the store, so one instance can be shared between threads. The getters convert between the
 * held number types, so a value written with one typed put can be read with another numeric
 * getter, while a type mismatch, such as a number read as a String, gives the default.
 */
package com.valnovia.btgps.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The service's settings store, kept in the table prefs of files/data.db. init reads every value
 * into memory; put and remove change the memory only, and applyEnabled(true) writes it all back.
 * Whole numbers and booleans are held as Long, fractions as Double, as SQLite gives them back.
 */
public class LocalStore implements Preferences {

    private final String tag = LocalStore.class.getName();
    /**
     * Holds only Long, Double, String, byte[] or null, the types the put methods and init create
     * and the only ones applyEnabled knows how to write.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Null before init, after close, or when opening failed; applyEnabled then writes nothing.
     */
    private SQLiteDatabase db;
    private Logger logger;

    /**
     * @return 0 when the file opened and was read, 1 when it could not be, in which case the store
     * works from memory only
     */
    @Override
    public synchronized int init(Context context, Logger logger) {
        this.logger = logger;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "data.db"), null);
            // v has no declared type, so SQLite keeps each value in its own storage class, which
            // the switch below reads back by type.
            db.execSQL("CREATE TABLE IF NOT EXISTS prefs (k TEXT PRIMARY KEY, v)");
            // A second init adds to the map instead of clearing it; keys read from the file
            // overwrite those in memory.
            try (Cursor c = db.query("prefs", new String[]{"k", "v"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    switch (c.getType(1)) {
                        case Cursor.FIELD_TYPE_INTEGER: values.put(c.getString(0), c.getLong(1)); break;
                        case Cursor.FIELD_TYPE_FLOAT: values.put(c.getString(0), c.getDouble(1)); break;
                        case Cursor.FIELD_TYPE_BLOB: values.put(c.getString(0), c.getBlob(1)); break;
                        // FIELD_TYPE_NULL also lands here, where getString gives null, so a stored
                        // null comes back as a present key with a null value.
                        default: values.put(c.getString(0), c.getString(1));
                    }
                }
            }
            return 0;
        } catch (SQLiteException e) {
            logger.log(tag, Log.ERROR, e);
            return 1;
        }
    }

    @Override
    public synchronized void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public synchronized void putInt(String key, int value) {
        // Widened to long, as SQLite gives integers back, so getInt and getLong read the same
        // entry.
        values.put(key, (long) value);
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        // Stored as 1 or 0; getBoolean takes any non-zero number as true, so after putInt(k, 2)
        // getBoolean(k, false) is true.
        values.put(key, value ? 1L : 0L);
    }

    @Override
    public synchronized void putLong(String key, long value) {
        values.put(key, value);
    }

    @Override
    public synchronized void putFloat(String key, float value) {
        // Widened to double, as REAL values come back; e.g. 0.1f is held as 0.10000000149011612.
        values.put(key, (double) value);
    }

    @Override
    public synchronized void putBytes(String key, byte[] value) {
        values.put(key, value);
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : defValue;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Object v = values.get(key);
        // intValue truncates: a stored 2.9 gives 2, and a stored long 4294967297 gives 1.
        return v instanceof Number ? ((Number) v).intValue() : defValue;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        Object v = values.get(key);
        // longValue truncates first, so a stored 0.5 reads as false.
        return v instanceof Number ? ((Number) v).longValue() != 0 : defValue;
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : defValue;
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : defValue;
    }

    @Override
    public synchronized byte[] getBytes(String key, byte[] defValue) {
        Object v = values.get(key);
        // Returns the stored array itself, so changes the caller makes to it change the held
        // value.
        return v instanceof byte[] ? (byte[]) v : defValue;
    }

    @Override
    public synchronized boolean remove(String key) {
        // A key stored with a null value is removed but reported as false.
        return values.remove(key) != null;
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * Replaces the stored table with the values in memory, in one transaction.
     */
    @Override
    public synchronized boolean applyEnabled(boolean commit) {
        // commit false writes nothing and returns false, the same answer as a store that never
        // opened.
        if (!commit || db == null) return false;
        try {
            db.beginTransaction();
            try {
                // Emptying the table first makes it match the map exactly, so keys removed in
                // memory disappear on disk too.
                db.delete("prefs", null, null);
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    ContentValues row = new ContentValues();
                    row.put("k", e.getKey());
                    Object v = e.getValue();
                    if (v instanceof Long) row.put("v", (Long) v);
                    else if (v instanceof Double) row.put("v", (Double) v);
                    else if (v instanceof byte[]) row.put("v", (byte[]) v);
                    else row.put("v", (String) v);
                    db.insert("prefs", null, row);
                }
                db.setTransactionSuccessful();
            } finally {
                // If anything throws before setTransactionSuccessful, endTransaction rolls back
                // the delete and the old rows stay.
                db.endTransaction();
            }
            return true;
        } catch (SQLiteException e) {
            logger.log(tag, Log.ERROR, e);
            return false;
        }
    }

    @Override
    public synchronized void close() {
        // After close the map stays usable, but nothing reaches disk until init opens the file
        // again.
        if (db != null) db.close();
        db = null;
    }
}
