/*
 * Turns the live state of a GpsTracker into NMEA 0183 text for an output loop. Each public format
 * method reads the tracker and builds a comma-separated body from small field helpers such as
 * time, position, knots, course, variation and pressure, then passes it to sentence, which adds
 * the framing and checksum. The compat fields and the COG, DOP and variation modes are plain
 * instance state that the setters write and every later format call reads. prepareXdr must run
 * before formatXdr, because XDR prints only the values captured there. getSvid, getSortKey and
 * computeDop are static and need no instance.
 */
package com.valnovia.btgps.service;

import android.location.GnssStatus;

import com.valnovia.btgps.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds NMEA 0183 sentences from a GpsTracker. Every format method returns one or more complete
 * sentences, each with its "*HH" checksum and a CR LF line end; fields without data are left
 * empty. One instance serves one output loop, which sets the modes from the stored settings.
 */
public class NmeaFormatter {

    private static final double KNOTS_PER_MPS = 1.943844;
    private static final double INHG_PER_BAR = 29.5300586;
    /** Upper bound of computed DOP values; also reported when the geometry gives none. */
    private static final double DOP_LIMIT = 99.9;

    private final Logger logger;

    /**
     * Talker compatibility per sentence: 0 always uses the GP talker, which older programs
     * expect; 1 uses each sentence's own talker (GN for a multi-system fix, HC for heading, WI
     * for weather data).
     */
    private int rmcCompat = 1, ggaCompat = 1, gsaCompat = 1, gsvCompat = 1, vtgCompat = 1;
    private int hdgCompat = 1, hdtCompat = 1, mdaCompat = 1, mmbCompat = 1;
    /** Course over ground: 1 from the GNSS bearing, 2 from the compass true heading. */
    private int cogMode = 1;
    /** DOP: 1 as the receiver reports it (computed if it reports none), 2 always computed. */
    private int dopMode = 1;
    /** RMC magnetic variation: 0 left empty, 1 from the geomagnetic model, 2 zero. */
    private int magvarMode = 0;

    /** XDR readings taken by prepareXdr: pressure in bar (NaN if none), pitch and roll or null. */
    private float xdrPressure = Float.NaN;
    private float[] xdrAttitude;

    public NmeaFormatter(Logger logger) {
        this.logger = logger;
    }

    /**
     * The setters only store the value. Every check compares a compat value with 0, so any other
     * value acts like 1.
     */
    public void setRmcCompatMode(int mode) { rmcCompat = mode; }
    public void setGgaCompatMode(int mode) { ggaCompat = mode; }
    public void setGsaCompatMode(int mode) { gsaCompat = mode; }
    public void setGsvCompatMode(int mode) { gsvCompat = mode; }
    public void setVtgCompatMode(int mode) { vtgCompat = mode; }
    public void setHdgCompatMode(int mode) { hdgCompat = mode; }
    public void setHdtCompatMode(int mode) { hdtCompat = mode; }
    public void setMdaCompatMode(int mode) { mdaCompat = mode; }
    public void setMmbCompatMode(int mode) { mmbCompat = mode; }
    /**
     * Any COG mode other than 2 uses the GNSS bearing, and any DOP mode other than 2 uses the
     * tracker's own values.
     */
    public void setCogMode(int mode) { cogMode = mode; }
    public void setDopMode(int mode) { dopMode = mode; }
    public void setMagvarMode(int mode) { magvarMode = mode; }

    /**
     * Recommended minimum data: time, status, position, speed, course, date, magnetic variation
     * and mode.
     */
    public String formatRmc(GpsTracker gps) {
        boolean fix = gps.hasLocation();
        String variation;
        // Mode 2 writes a fixed zero east. Mode 1 asks variation(), which can still give NaN and
        // then two empty fields through eastWest. Any other value, including the default 0, leaves
        // both fields empty as ",".
        if (magvarMode == 2) {
            variation = "0.0,E";
        } else {
            variation = magvarMode == 1 ? eastWest(variation(gps)) : ",";
        }
        String date = "";
        if (fix) {
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // synchronized. UTC matches the hhmmss field that time() builds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = dateFormat.format(gps.getFixTime());
        }
        // Status is A with a fix and V without, and the final mode field is A or N. Without a fix,
        // time, position, speed and date are empty but keep their commas, so the field count never
        // changes. Course can still be filled without a fix in COG mode 2.
        return sentence(fixTalker(gps, rmcCompat) + "RMC," + time(gps) + (fix ? ",A," : ",V,")
                + position(gps) + "," + knots(gps) + "," + num(course(gps), 1) + "," + date + ","
                + variation + (fix ? ",A" : ",N"));
    }

    /** Fix data: time, position, quality, satellites used, HDOP and altitude. */
    public String formatGga(GpsTracker gps) {
        boolean fix = gps.hasLocation();
        // Altitude needs both a fix and an altitude. The geoid separation and the age and station
        // fields stay empty after their fixed M units.
        String altitude = fix && gps.hasAltitude() ? num(gps.getAltitude(), 1) : "";
        // Quality is 1 with a fix and 0 without. The used count is padded to two digits, so 7 used
        // satellites print as "07". HDOP is index 1 of the PDOP, HDOP, VDOP triple, and a NaN
        // there gives an empty field.
        return sentence(fixTalker(gps, ggaCompat) + "GGA," + time(gps) + "," + position(gps)
                + (fix ? ",1," : ",0,") + String.format(Locale.US, "%02d", usedIds(gps).size())
                + "," + num(dop(gps)[1], 1) + "," + altitude + ",M,,M,,");
    }

    /** Fix mode, up to 12 satellites used and the PDOP, HDOP and VDOP. */
    public String formatGsa(GpsTracker gps) {
        // Fix type is 1 without a location, 3 when the fix has altitude, and 2 otherwise.
        int fixType = !gps.hasLocation() ? 1 : gps.hasAltitude() ? 3 : 2;
        StringBuilder b = new StringBuilder(fixTalker(gps, gsaCompat)).append("GSA,A,").append(fixType);
        ArrayList<Integer> ids = usedIds(gps);
        // There are always exactly twelve id fields. Used ids beyond twelve are dropped, so 3 used
        // satellites give three ids followed by nine empty fields.
        for (int i = 0; i < 12; i++) {
            b.append(',');
            if (i < ids.size()) b.append(String.format(Locale.US, "%02d", ids.get(i)));
        }
        double[] dop = dop(gps);
        return sentence(b + "," + num(dop[0], 1) + "," + num(dop[1], 1) + "," + num(dop[2], 1));
    }

    /**
     * Satellites in view, four per sentence. In compat mode 0 all go in one GP group, otherwise
     * each constellation gets its own group under its own talker.
     */
    public String formatGsv(GpsTracker gps) {
        // Sorting fixes both the order of the groups and the order of satellites inside each
        // group.
        ArrayList<GpsSatelliteInfo> sats = gps.copySatellites();
        Collections.sort(sats, GpsSatelliteInfo.orderComparator);
        StringBuilder out = new StringBuilder();
        // The out.length() test makes the loop run once for an empty list, which emits a single
        // "GPGSV,1,1,00" so GSV output never disappears.
        while (!sats.isEmpty() || out.length() == 0) {
            // The first remaining satellite's talker picks the group. In mode 0 every satellite
            // joins the first group, so the loop runs only once.
            String talker = gsvCompat == 0 || sats.isEmpty() ? "GP" : talkerOf(constellationOf(sats.get(0)));
            ArrayList<GpsSatelliteInfo> group = new ArrayList<>();
            for (GpsSatelliteInfo sat : sats) {
                // Grouping compares talkers, not constellations, so GPS, SBAS and unknown systems,
                // which all map to GP, share one group.
                if (gsvCompat == 0 || talker.equals(talkerOf(constellationOf(sat)))) group.add(sat);
            }
            // Removing the group is what shrinks sats and ends the while loop.
            sats.removeAll(group);
            // Four satellites fit in each sentence, rounded up: 9 satellites give (9+3)/4 = 3
            // sentences, and an empty group still gives one.
            int total = Math.max(1, (group.size() + 3) / 4);
            for (int n = 0; n < total; n++) {
                StringBuilder b = new StringBuilder(talker).append("GSV,").append(total).append(',')
                        .append(n + 1).append(String.format(Locale.US, ",%02d", group.size()));
                // Sentence n holds satellites n*4 to n*4+3, so the third sentence of nine holds
                // only one satellite.
                for (int i = n * 4; i < Math.min(n * 4 + 4, group.size()); i++) {
                    GpsSatelliteInfo sat = group.get(i);
                    b.append(String.format(Locale.US, ",%02d,%02d,%03d,", getSvid(sat),
                            Math.round(sat.getElevation()), Math.round(sat.getAzimuth())));
                    // An SNR of 0 or less leaves the field empty. The comma before it is already
                    // written by the format above.
                    if (sat.getSnr() > 0) b.append(String.format(Locale.US, "%02d", Math.round(sat.getSnr())));
                }
                out.append(sentence(b.toString()));
            }
        }
        return out.toString();
    }

    /** Magnetic heading with the magnetic variation; the deviation fields stay empty. */
    public String formatHdg(GpsTracker gps) {
        // The heading is empty until isHeadingSet. The variation is filled on its own, from the
        // compass declination or from the model at the fix.
        String heading = gps.isHeadingSet() ? num(gps.getMagneticHeading(), 1) : "";
        // The three commas leave the deviation value and its direction empty before the variation
        // pair.
        return sentence((hdgCompat == 0 ? "GP" : "HC") + "HDG," + heading + ",,,"
                + eastWest(variation(gps)));
    }

    /** True heading from the compass and the magnetic declination. */
    public String formatHdt(GpsTracker gps) {
        String heading = gps.isHeadingValid() ? num(gps.getTrueHeading(), 1) : "";
        return sentence((hdtCompat == 0 ? "GP" : "HC") + "HDT," + heading + ",T");
    }

    /** Meteorological composite: only the barometric pressure fields are filled. */
    public String formatMda(GpsTracker gps) {
        // pressure() fills the first four fields. Every other field stays empty and keeps only its
        // unit letter, so the field count stays fixed.
        return sentence((mdaCompat == 0 ? "GP" : "WI") + "MDA," + pressure(gps)
                + ",,C,,C,,,,C,,T,,M,,N,,M");
    }

    /** Barometric pressure in inches of mercury and in bar. */
    public String formatMmb(GpsTracker gps) {
        return sentence((mmbCompat == 0 ? "GP" : "WI") + "MMB," + pressure(gps));
    }

    /**
     * Takes the readings that formatXdr reports: the pressure, and pitch and roll once the
     * compass has given an orientation.
     */
    public void prepareXdr(GpsTracker gps) {
        // Only these snapshots are printed by formatXdr. clone() copies the array, so later
        // changes to orientationAngles do not alter it.
        xdrPressure = gps.hasPressure() ? gps.getPressure() : Float.NaN;
        xdrAttitude = gps.isHeadingSet() ? gps.orientationAngles.clone() : null;
    }

    /** Transducer values taken by prepareXdr: barometer in bar, then pitch and roll in degrees. */
    public String formatXdr(GpsTracker gps) {
        // The WI talker is used regardless of any compat mode. With no pressure captured the value
        // is empty, but the P, B and Barometer fields remain.
        String b = "WIXDR,P," + num(xdrPressure, 5) + ",B,Barometer";
        if (xdrAttitude != null) {
            // Angles at indices 1 and 2 are converted from radians and printed as pitch and roll.
            // Index 0 is not reported.
            b += ",A," + num(Math.toDegrees(xdrAttitude[1]), 1) + ",D,PTCH,A,"
                    + num(Math.toDegrees(xdrAttitude[2]), 1) + ",D,ROLL";
        }
        return sentence(b);
    }

    /** Course over ground, true and magnetic, and the speed in knots and km/h. */
    public String formatVtg(GpsTracker gps) {
        double course = course(gps);
        // Magnetic course is true course minus the east-positive variation, kept in 0..360: course
        // 10 with variation 15 east gives (10-15+360)%360 = 355. If either value is NaN, the
        // result is NaN and the field is empty.
        double magnetic = (course - variation(gps) + 360) % 360;
        // Metres per second times 3.6 gives km/h, so 10 m/s prints as 36.00.
        String kmh = gps.hasLocation() && gps.hasSpeed() ? num(gps.getSpeed() * 3.6, 2) : "";
        return sentence(fixTalker(gps, vtgCompat) + "VTG," + num(course, 1) + ",T," + num(magnetic, 1)
                + ",M," + knots(gps) + ",N," + kmh + ",K," + (gps.hasLocation() ? "A" : "N"));
    }

    /**
     * The NMEA number of a satellite: GPS, QZSS and ids from the legacy GpsStatus as they are,
     * SBAS 120.. as 33.., GLONASS slots as 65..96, BeiDou as 201.. and Galileo as 301..
     */
    public static int getSvid(GpsSatelliteInfo sat) {
        int svid = sat.getPrn();
        switch (sat.getConstellationType()) {
            case GnssStatus.CONSTELLATION_SBAS:
                return svid - 87;
            case GnssStatus.CONSTELLATION_GLONASS:
                // SBAS 120 becomes 33, GLONASS 5 becomes 69 and BeiDou 11 becomes 211. GLONASS ids
                // above 32 pass through unchanged.
                return svid <= 32 ? svid + 64 : svid;
            case GnssStatus.CONSTELLATION_BEIDOU:
                return svid + 200;
            case GnssStatus.CONSTELLATION_GALILEO:
                return svid + 300;
            default:
                return svid;
        }
    }

    /** Orders by constellation, then by id; distinct for every satellite GnssStatus reports. */
    public static int getSortKey(GpsSatelliteInfo sat) {
        // For example, GLONASS (3) id 5 gets the key 3005, which sorts after every GPS (1) key.
        return sat.getConstellationType() * 1000 + sat.getPrn();
    }

    /**
     * PDOP, HDOP and VDOP computed from the elevation and azimuth of the satellites used in the
     * fix (the tracker's when satellites is null), each limited to 99.9. Fewer than four usable
     * satellites give 99.9 for all three.
     */
    public static double[] computeDop(GpsTracker gps, ArrayList<GpsSatelliteInfo> satellites) {
        if (satellites == null) satellites = gps.copySatellites();
        // Normal matrix G^T G of the line-of-sight rows (east, north, up, clock), inverted beside
        // an identity matrix by Gauss-Jordan elimination.
        double[][] m = new double[4][8];
        for (GpsSatelliteInfo sat : satellites) {
            // Only satellites used in the fix count. The DOP mode is not consulted here.
            if (!sat.isUsedInFix()) continue;
            double el = Math.toRadians(sat.getElevation());
            double az = Math.toRadians(sat.getAzimuth());
            // Each row is a unit line-of-sight vector with east, north and up components, plus 1
            // for the receiver clock term. A satellite at the zenith gives (0, 0, 1, 1).
            double[] g = {Math.cos(el) * Math.sin(az), Math.cos(el) * Math.cos(az), Math.sin(el), 1};
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) m[i][j] += g[i] * g[j];
            }
        }
        // The right half starts as the identity, so after elimination columns 4..7 hold the
        // inverse.
        for (int i = 0; i < 4; i++) m[i][i + 4] = 1;
        for (int c = 0; c < 4; c++) {
            int p = c;
            // Partial pivoting picks the row with the largest magnitude in column c, which limits
            // rounding error.
            for (int r = c + 1; r < 4; r++) if (Math.abs(m[r][c]) > Math.abs(m[p][c])) p = r;
            // A near-zero pivot means the matrix is singular, as it is with fewer than four used
            // satellites or a degenerate geometry, so all three DOPs get the limit.
            if (Math.abs(m[p][c]) < 1e-9) return new double[]{DOP_LIMIT, DOP_LIMIT, DOP_LIMIT};
            double[] t = m[p]; m[p] = m[c]; m[c] = t;
            double d = m[c][c];
            // Dividing by the pivot makes it 1, so the subtraction below clears column c in every
            // other row.
            for (int j = 0; j < 8; j++) m[c][j] /= d;
            for (int r = 0; r < 4; r++) {
                if (r == c) continue;
                double f = m[r][c];
                for (int j = 0; j < 8; j++) m[r][j] -= f * m[c][j];
            }
        }
        // The inverse's diagonal holds the east, north and up terms. The clock term at m[3][7] is
        // not used.
        double east = m[0][4], north = m[1][5], up = m[2][6];
        // PDOP uses all three terms, HDOP uses east and north, and VDOP uses up.
        return new double[]{Math.min(DOP_LIMIT, Math.sqrt(east + north + up)),
                Math.min(DOP_LIMIT, Math.sqrt(east + north)), Math.min(DOP_LIMIT, Math.sqrt(up))};
    }

    /** Wraps the body in "$" and "*HH" CR LF, HH being the XOR of the body's characters. */
    static String sentence(String body) {
        int sum = 0;
        // The XOR covers every character between $ and *, excluding both. For example, body "AB"
        // gives 0x41^0x42 = 03, producing "$AB*03" and CR LF.
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
    }

    private static String num(double value, int decimals) {
        // NaN marks a missing value in every helper and becomes an empty field. Locale.US keeps
        // the decimal point a dot whatever the device locale.
        return Double.isNaN(value) ? "" : String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** "x.x,E" or "x.x,W"; two empty fields when the value is unknown. */
    private static String eastWest(double value) {
        return Double.isNaN(value) ? "," : num(Math.abs(value), 1) + (value < 0 ? ",W" : ",E");
    }

    /** UTC time of the fix as hhmmss.ss, or empty without a fix. */
    private static String time(GpsTracker gps) {
        if (!gps.hasLocation()) return "";
        // Epoch milliseconds modulo one day give the UTC time of day. Hundredths are truncated:
        // 45296789 ms prints as "123456.78".
        long ms = gps.getFixTime() % 86400000L;
        return String.format(Locale.US, "%02d%02d%02d.%02d", ms / 3600000, ms / 60000 % 60,
                ms / 1000 % 60, ms % 1000 / 10);
    }

    /** "ddmm.mmmmm,N,dddmm.mmmmm,E", or four empty fields without a fix. */
    private static String position(GpsTracker gps) {
        if (!gps.hasLocation()) return ",,,";
        return degreesMinutes(gps.getLatitude(), 2) + (gps.getLatitude() < 0 ? ",S," : ",N,")
                + degreesMinutes(gps.getLongitude(), 3) + (gps.getLongitude() < 0 ? ",W" : ",E");
    }

    private static String degreesMinutes(double degrees, int degreeDigits) {
        // Rounded in units of 0.00001 minute first, so 59.999999 minutes carry into the degrees.
        long units = Math.round(Math.abs(degrees) * 60 * 100000);
        // One degree is 6000000 units (60 minutes × 100000). For example, 48.5 degrees gives
        // 291000000 units, which is 48 degrees and 3000000 units, printed as "4830.00000". The
        // sign is dropped, and the caller adds the hemisphere letter.
        long minutes = units % 6000000;
        return String.format(Locale.US, "%0" + degreeDigits + "d%02d.%05d", units / 6000000,
                minutes / 100000, minutes % 100000);
    }

    private static String knots(GpsTracker gps) {
        // Speed is given only with a fix, so 10 m/s prints as 19.44 knots.
        return gps.hasLocation() && gps.hasSpeed() ? num(gps.getSpeed() * KNOTS_PER_MPS, 2) : "";
    }

    /** Course over ground in degrees true by the COG mode, or NaN when unknown. */
    private double course(GpsTracker gps) {
        // Mode 2 never checks the fix, which is why course can appear without a position.
        if (cogMode == 2) return gps.isHeadingValid() ? gps.getTrueHeading() : Double.NaN;
        return gps.hasLocation() && gps.hasBearing() ? gps.getBearing() : Double.NaN;
    }

    /**
     * Magnetic variation in degrees, east positive: the compass's declination, else the model's at
     * the fix, else NaN.
     */
    private static double variation(GpsTracker gps) {
        if (gps.isDeclinationValid()) return gps.getDeclination();
        if (!gps.hasLocation()) return Double.NaN;
        // A new GeomagneticModel is built on every call from the fix's latitude, longitude,
        // altitude and time.
        return new GeomagneticModel((float) gps.getLatitude(), (float) gps.getLongitude(),
                (float) gps.getAltitude(), gps.getFixTime()).getDeclination();
    }

    /** "x.xxxx,I,x.xxxxx,B" from the pressure in bar, with empty values when there is none. */
    private static String pressure(GpsTracker gps) {
        double bar = gps.hasPressure() ? gps.getPressure() : Double.NaN;
        // A NaN bar value carries through the multiplication, so both numbers are empty together.
        // For example, 1.01325 bar gives "29.9213,I,1.01325,B".
        return num(bar * INHG_PER_BAR, 4) + ",I," + num(bar, 5) + ",B";
    }

    private double[] dop(GpsTracker gps) {
        // Any mode other than 2 returns the tracker's getDop() triple as it is.
        return dopMode == 2 ? computeDop(gps, null) : gps.getDop();
    }

    /** NMEA numbers of the satellites used in the fix, in sort order. */
    private static ArrayList<Integer> usedIds(GpsTracker gps) {
        ArrayList<GpsSatelliteInfo> sats = gps.copySatellites();
        // GSA lists the used ids in the same order GSV uses for its satellites.
        Collections.sort(sats, GpsSatelliteInfo.orderComparator);
        ArrayList<Integer> ids = new ArrayList<>();
        for (GpsSatelliteInfo sat : sats) {
            if (sat.isUsedInFix()) ids.add(getSvid(sat));
        }
        return ids;
    }

    /**
     * GP in compat mode 0. Otherwise the talker of the one system used in the fix, GN for several,
     * GP for none.
     */
    private static String fixTalker(GpsTracker gps, int compat) {
        if (compat == 0) return "GP";
        String talker = null;
        for (GpsSatelliteInfo sat : gps.copySatellites()) {
            if (!sat.isUsedInFix()) continue;
            String t = talkerOf(constellationOf(sat));
            // The result is GN as soon as two used satellites map to different talkers. GPS and
            // SBAS both give GP, so together they do not produce GN.
            if (talker != null && !talker.equals(t)) return "GN";
            talker = t;
        }
        return talker == null ? "GP" : talker;
    }

    /** The GnssStatus constellation, or the one the id gives for the legacy GpsStatus. */
    private static int constellationOf(GpsSatelliteInfo sat) {
        // A type of 0 is GnssStatus.CONSTELLATION_UNKNOWN, used here for legacy satellites.
        return sat.getConstellationType() == 0 ? sat.getConstellation() : sat.getConstellationType();
    }

    private static String talkerOf(int constellation) {
        switch (constellation) {
            case GnssStatus.CONSTELLATION_GLONASS:
                return "GL";
            case GnssStatus.CONSTELLATION_GALILEO:
                return "GA";
            case GnssStatus.CONSTELLATION_BEIDOU:
                return "GB";
            case GnssStatus.CONSTELLATION_QZSS:
                return "GQ";
            case GnssStatus.CONSTELLATION_IRNSS:
                return "GI";
            default: // GPS, SBAS and unknown
                return "GP";
        }
    }
}
