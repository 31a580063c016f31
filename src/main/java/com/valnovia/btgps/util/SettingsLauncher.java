/*
 * Appends each log entry to a SQLite table as time in milliseconds, level, tag and message. The
 * database is opened lazily on the first entry and reopened whenever it is found closed. onLog is
 * synchronized, so entries from several threads are written one at a time in arrival order.
 */
package com.valnovia.btgps.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The log sink of the service: every entry that passes the logger's level becomes a row of the
 * table log in files/logs.db, which the diagnostics export attaches. A failed write is dropped, so
 * logging never breaks the caller.
 */
public class SettingsLauncher implements Logger.LogListener {

    private final File file;
    private SQLiteDatabase db;

    public SettingsLauncher(Context context) {
        file = new File(context.getFilesDir(), "logs.db");
    }

    @Override
    public synchronized void onLog(String tag, int level, String message) {
        try {
            // A failed open leaves db null or closed, so the next entry simply tries again.
            if (db == null || !db.isOpen()) {
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS log (ts INTEGER, level INTEGER, tag TEXT, msg TEXT)");
            }
            ContentValues row = new ContentValues();
            row.put("ts", System.currentTimeMillis());
            row.put("level", level);
            row.put("tag", tag);
            row.put("msg", message);
            db.insert("log", null, row);
        } catch (RuntimeException ignored) {
        }
    }
}
