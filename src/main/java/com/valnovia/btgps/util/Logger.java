/*
 * Filters log entries by a minimum priority fixed at construction, prints those that pass to the
 * system log, then calls each listener in order of registration. The Throwable overloads turn the
 * stack trace into text and go through the String path, and logException and write are aliases of
 * log.
 */
package com.valnovia.btgps.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Log front end: writes entries at or above its level to the system log and hands them to its
 * listeners.
 */
public class Logger {

    /**
     * Receives every entry that passes the level.
     */
    public interface LogListener {
        void onLog(String tag, int level, String message);
    }

    private final int level;
    /**
     * Copy-on-write, so a listener added while an entry is being delivered does not disturb the
     * loop in progress.
     */
    private final CopyOnWriteArrayList<LogListener> listeners = new CopyOnWriteArrayList<>();

    public Logger(int level) {
        this.level = level;
    }

    public void addListener(LogListener listener) {
        listeners.add(listener);
    }

    public void log(String tag, int level, String message) {
        // Levels are android.util.Log priorities; with new Logger(Log.INFO), DEBUG and VERBOSE
        // entries return here before any work.
        if (level < this.level) return;
        // String.valueOf turns a null message into the text null for the system log; listeners
        // still receive the null itself.
        Log.println(level, tag, String.valueOf(message));
        for (LogListener l : listeners) l.onLog(tag, level, message);
    }

    public void log(String tag, int level, Throwable t) {
        // Checked before the stack trace is built, so filtered exceptions cost no formatting.
        if (level < this.level) return;
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        log(tag, level, w.toString());
    }

    public void logException(String tag, int level, Throwable t) {
        log(tag, level, t);
    }

    public void write(String tag, int level, String message) {
        log(tag, level, message);
    }
}
