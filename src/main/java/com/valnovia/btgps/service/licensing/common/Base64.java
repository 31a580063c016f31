/*
 * Wraps the platform Base64 codec: encode emits a single line with no line breaks, and decode
 * accepts the default alphabet, turning the codec's IllegalArgumentException into a
 * LicenseException.
 */
package com.valnovia.btgps.service.licensing.common;

/**
 * Base64 for licence data and signatures; malformed input is reported as a LicenseException.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) throws LicenseException {
        try {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new LicenseException("invalid base64");
        }
    }
}
