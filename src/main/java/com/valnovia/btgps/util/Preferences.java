/*
 * Contract of the typed key-value store; LocalStore implements it. Call init first, then read and
 * write by key, where each getter takes the value to return when the key is absent, and close at
 * the end. Writes count only in memory until applyEnabled(true).
 */
package com.valnovia.btgps.util;

import android.content.Context;

/**
 * The service's settings store. Values written with put* are kept until applyEnabled(true)
 * persists them; a later init reads them back.
 */
public interface Preferences {

    /**
     * Returns 0 on success; LocalStore returns 1 when its file could not be opened or read.
     */
    int init(Context context, Logger logger);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putBytes(String key, byte[] value);

    String getString(String key, String defValue);

    int getInt(String key, int defValue);

    boolean getBoolean(String key, boolean defValue);

    long getLong(String key, long defValue);

    float getFloat(String key, float defValue);

    byte[] getBytes(String key, byte[] defValue);

    /**
     * True when the key held a value that was removed.
     */
    boolean remove(String key);

    boolean contains(String key);

    /** Persists the values when commit is true; returns whether that succeeded. */
    boolean applyEnabled(boolean commit);

    void close();
}
