/*
 * Returns the UUID stored under dev_uuid. When none is stored, or the stored text does not parse,
 * it makes a random one, stores it and persists it at once.
 */
package com.valnovia.btgps.util;

import android.util.Log;

import java.util.UUID;

/**
 * The install's own random id: made on the first start, kept in the store, the same ever after.
 */
public class DeviceIdProvider {

    private static final String KEY = "dev_uuid";
    private static final String TAG = DeviceIdProvider.class.getName();

    public static UUID obtain(Logger logger, Preferences prefs) {
        String stored = prefs.getString(KEY, null);
        if (stored != null) {
            try {
                return UUID.fromString(stored);
            } catch (IllegalArgumentException e) {
                logger.log(TAG, Log.WARN, "stored id unreadable, making a new one");
            }
        }
        UUID id = UUID.randomUUID();
        prefs.putString(KEY, id.toString());
        // Written to disk at once, so the id outlives the process even if the caller never applies
        // the store; this also persists any other pending values.
        prefs.applyEnabled(true);
        return id;
    }
}
