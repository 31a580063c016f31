/*
 * Parses NMEA sentences for the tracker, acting only on GSA sentences, from which it reads PDOP,
 * HDOP and VDOP and stores them through the tracker's DOP setters. parseSentence ignores anything
 * not starting with '$', takes the three-letter type after the two-letter talker and dispatches on
 * it.
 */
package com.valnovia.btgps.service;

import android.text.TextUtils;
import android.util.Log;

import com.valnovia.btgps.util.Logger;

public class NmeaParser {

    public final String tag = NmeaParser.class.getName();

    private Logger logger;

    /**
     * The logger comes from the ServiceMain singleton, which must exist before construction.
     */
    public NmeaParser(GpsProvider provider) {
        this.logger = ServiceMain.getInstance().getLogger();
    }

    /**
     * Fields 15 to 17 of the comma split hold the DOPs. In the sample above they are 2.0, 1.1 and
     * 1.7*2C, and the checksum is cut to leave 1.7. A short or empty field aborts with a warning
     * and leaves the tracker unchanged.
     */
    private void parseDop(GpsTracker gpsTracker, String gsaNmea) {
        // $GNGSA,A,3,11,09,20,19,14,18,06,,,,,,2.0,1.1,1.7*2C
        // id,mode1,mode2,sv1,sv2,sv3,sv4,sv5,sv6,sv7,sv8,sv9,sv10,sv11,sv12,pdop,hdop,vdop*xx
        String[] parts = gsaNmea.split(",");

        String pdop;
        String hdop;
        String vdop;

        try {
            pdop = parts[15];
            hdop = parts[16];
            vdop = parts[17];
        } catch (ArrayIndexOutOfBoundsException ignored) {
            logger.log(tag, Log.WARN, "Failed to parse DOP: " + gsaNmea);
            return;
        }
        if (vdop.contains("*")) {
            vdop = vdop.split("\\*")[0];
        }

        // assure not null or empty
        if (TextUtils.isEmpty(pdop)
                || TextUtils.isEmpty(hdop)
                || TextUtils.isEmpty(vdop)) {
            logger.log(tag, Log.WARN, "Failed to parse DOP: " + gsaNmea);
            return;
        }

        try {
            // Passes GN so the tracker's GP/GL filter always accepts the values, whatever talker
            // the sentence had.
            gpsTracker.setPdop("GN", pdop);
            gpsTracker.setHdop("GN", hdop);
            gpsTracker.setVdop("GN", vdop);
        } catch (NumberFormatException ignored) {
            logger.log(tag, Log.WARN, "Failed to parse DOP: " + gsaNmea);
        }
    }

    public void parseSentence(GpsTracker gpsTracker, String sentence) {
        if (!sentence.startsWith("$")) {
            return;
        }

        String type = extractSentenceType(sentence);
        if (type == null) {
            return;
        }
        switch (type) {
            case "GSA":
                parseDop(gpsTracker, sentence);
                break;
        }
    }

    private String extractSentenceType(String sentence) {
        if (sentence == null) {
            return null;
        }

        int commaIndex = sentence.indexOf(",");
        if (commaIndex == -1) {
            return null;
        }

        // Skips '$' and the two-character talker: in $GNGSA,... the comma is at index 6, which
        // yields GSA.
        String type = sentence.substring(3, commaIndex);
        if (type.length() < 3) {
            return null;
        }

        return type;
    }

    public void close() {

    }
}
