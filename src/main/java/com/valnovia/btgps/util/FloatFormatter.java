package com.valnovia.btgps.util;

/**
 * Formats {@link Float} to {@link String}.
 */
public class FloatFormatter {
    public static String format(float number, int decimals) {
        // Uses the default locale: format(1.5f, 2) gives "1.50", or "1,50" in comma locales.
        return String.format("%." + decimals + "f", number);
    }
}
