/*
 * Parses a colon-separated license string whose first part is a pipe-separated record of response
 * code, version, package name, user id, extra and timestamp. toString rebuilds that pipe form
 * without the signature part.
 */
package com.valnovia.btgps.service.licensing.license;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Pattern;

public class LicenseData {
    public int responseCode;
    public int version;
    public String packageName;
    public String userId;
    public String extra;
    public long timestamp;

    /**
     * Returns null when data has no parts or fewer than six pipe fields, and fields past the sixth
     * are ignored. A non-numeric code, version or timestamp throws NumberFormatException. For
     * example, "0|1|pkg|u|x|5:sig" gives responseCode 0, version 1 and timestamp 5.
     */
    public static LicenseData parse(String data) {
        LicenseData license = null;
        TextUtils.StringSplitter splitter =
                new TextUtils.SimpleStringSplitter(':');

        splitter.setString(data);
        Iterator<String> iterator = splitter.iterator();

        if (!iterator.hasNext()) {
            return null;
        }
        // primary stuff
        String payloadData = iterator.next();

        // sig, not processed
        if (iterator.hasNext()) {
            String sig = iterator.next();
        }


        // The separator is a regex, and Pattern.quote makes the pipe literal instead of an
        // alternation.
        String[] payloadItems = TextUtils.split(payloadData, Pattern.quote("|"));

        if (payloadItems.length < 6) {
            return null;
        }

        license = new LicenseData();
        license.responseCode = Integer.parseInt(payloadItems[0]);
        license.version = Integer.parseInt(payloadItems[1]);
        license.packageName = payloadItems[2];
        license.userId = payloadItems[3];
        license.extra = payloadItems[4];
        license.timestamp = Long.parseLong(payloadItems[5]);


        return license;
    }

    @Override
    public String toString() {
        return TextUtils.join("|",
                new Object[]{responseCode, version, packageName, userId, extra, timestamp});
    }



}
