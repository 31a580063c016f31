package com.valnovia.btgps.util;

import android.os.RemoteException;

import com.valnovia.btgps.RemoteService;

import java.util.ArrayList;

/**
 * Integer list preference helper.
 * <p/>
 * Allows Lists of {@link Integer} values to be set and read to a single preference.
 */
public class IntegerListPrefs {

    final static String logTag = IntegerListPrefs.class.getName();

    /**
     * Get a {@link java.util.ArrayList} of {@link Integer} values from a stored preference.
     *
     * @param logger     {@link Logger}
     * @param prefs      {@link com.valnovia.btgps.RemoteService}
     * @param preference name of preference
     * @return the parsed list, or null if the preference is missing, empty or unreadable
     */
    public static ArrayList<Integer> getIntegerArrayList(Logger logger, RemoteService prefs, String preference) {
        // logger is used here before any check, so callers must pass a non-null Logger.
        if (prefs == null || preference == null) {
            logger.log(logTag, 2, "getIntegerArrayList Invalid params");
            return null;
        }
        String stored;
        // read string from prefs
        try {
            stored = prefs.getString(preference, "");
        } catch (RemoteException e) {
            logger.log(logTag, 3, e);
            return null;
        }
        // A missing key reads as the "" default, so it is treated the same as a stored empty
        // string.
        if (stored == null || stored.isEmpty()) {
            logger.log(logTag, 4, "getIntegerArrayList Empty or NULL: " + preference);
            return null;
        }
        String[] elements = stored.split(",");
        // A string of only commas, such as ",,", splits to a zero-length array because trailing
        // empty strings are dropped.
        if (elements == null || elements.length == 0) {
            logger.log(logTag, 4, "getIntegerArrayList Empty or Zero Split: " + preference);
            return null;
        }

        ArrayList<Integer> list = new ArrayList<>();
        // Unparsable elements are logged and skipped. "1,x,3" gives [1, 3], and "x" gives an empty
        // list rather than null.
        for (String element : elements) {
            try {
                list.add(Integer.parseInt(element));
            } catch (NumberFormatException e) {
                logger.log(logTag, 2, "getIntegerArrayList Invalid element in Integer ArrayList: " + element);
            }
        }
        return list;
    }

    /**
     * Set a {@link java.util.ArrayList} of {@link Integer} values to a stored preference.
     *
     * @param logger     {@link Logger}
     * @param prefs      {@link com.valnovia.btgps.RemoteService}
     * @param preference name of preference
     * @param list       {@link java.util.ArrayList} of {@link Integer} values to write to preferences
     */
    public static void setIntegerArrayList(Logger logger, RemoteService prefs, String preference, ArrayList<Integer> list) {
        // Nothing is written unless all arguments are non-null. logger is used for logging only
        // when present.
        if (logger == null || prefs == null || preference == null || list == null) {
            if (logger != null) logger.log(logTag, 2, "setIntegerArrayList Invalid params");
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (Integer i : list) {
            // Stores the values comma-joined, e.g. [1, 2, 3] gives "1,2,3".
            sb.append(i + ",");
        }
        // Drops the trailing comma. An empty list stores "", which getIntegerArrayList later
        // returns as null.
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        try {
            prefs.putString(preference, sb.toString());
            prefs.applyEnabled(true);
        } catch (RemoteException e) {
            logger.log(logTag, 3, e);
        }
    }
}
