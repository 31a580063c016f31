/*
 * Checks the NMEA 0183 sentences NmeaFormatter builds from a GpsTracker. Each format method
 * returns framed text; parse verifies the frame and checksum and splits the fields, and one also
 * requires exactly one sentence. setUp feeds one fix and six satellites into a tracker, then tests
 * switch formatter modes (compat, DOP, COG, magvar) or set tracker sensors and compare field
 * arrays. Declination and heading expectations are computed from the same GeomagneticModel or
 * tracker getters, so they follow the model instead of fixed numbers.
 */
package com.valnovia.btgps.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import com.valnovia.btgps.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NmeaFormatterTest {

    /**
     * JUnit builds a new test instance per method, so each test gets a fresh tracker and formatter
     * and mode changes do not carry over.
     */
    private final GpsTracker gps = new GpsTracker(new Logger(5));
    private final NmeaFormatter nmea = new NmeaFormatter(new Logger(5));

    @Before
    public void setUp() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(1584275696780L); // 2020-03-15 12:34:56.78 UTC
        fix.setLatitude(52.5);
        // A negative longitude is written as a positive value with W.
        fix.setLongitude(-13.4);
        fix.setAltitude(40);
        // Speed is in metres per second: 10 m/s is 10 × 3600 / 1852 ≈ 19.44 knots and 36.00 km/h,
        // as the RMC and VTG fields expect.
        fix.setSpeed(10);
        fix.setBearing(45.5f);
        fix.setAccuracy(5);
        gps.updateLocation(fix);
        // Four used satellites of three systems, at the zenith and on the horizon 120 degrees
        // apart, plus SBAS and BeiDou in view.
        gps.updateSatellites(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 90f, 0f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 30f, 0f, 0f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 35f, 0f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 7, 25f, 0f, 240f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_SBAS, 131, 20f, 20f, 10f, false, false, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 2, 0f, 10f, 200f, false, false, false, false, 0f, false, 0f)
                .build());
    }

    @Test
    public void rmcGgaAndVtgCarryTheFix() {
        // 52.5 degrees becomes 52 degrees 30 minutes, written 5230.00000; -13.4 becomes 013
        // degrees 24 minutes with W. Time is hhmmss.ss and date ddmmyy from the fix time; under
        // the default compat modes the talker here is GN.
        assertArrayEquals(new String[]{"GNRMC", "123456.78", "A", "5230.00000", "N", "01324.00000", "W",
                "19.44", "45.5", "150320", "", "", "A"}, one(nmea.formatRmc(gps)));
        // Fix quality 1 with four used satellites written as 04, HDOP 1.2 from the geometry, and
        // altitude 40.0 in metres; the geoid separation and the differential fields stay empty.
        assertArrayEquals(new String[]{"GNGGA", "123456.78", "5230.00000", "N", "01324.00000", "W",
                "1", "04", "1.2", "40.0", "M", "", "M", "", ""}, one(nmea.formatGga(gps)));
        String[] vtg = one(nmea.formatVtg(gps));
        // The magnetic track is the true bearing minus the declination from the same model, place
        // and time, wrapped into 0 to 360 by fmt.
        double variation = new GeomagneticModel(52.5f, -13.4f, 40f, 1584275696780L).getDeclination();
        assertArrayEquals(new String[]{"GNVTG", "45.5", "T", fmt(45.5 - variation), "M", "19.44", "N",
                "36.00", "K", "A"}, vtg);
    }

    @Test
    public void gsaAndGsvListTheSatellitesByNmeaNumber() {
        // Only used satellites are listed, by NMEA number: GPS keeps its PRN (05, 12), GLONASS
        // slot 3 becomes 67 and Galileo 7 becomes 307. The twelve slots are padded with empty
        // fields, then PDOP, HDOP and VDOP follow.
        assertArrayEquals(new String[]{"GNGSA", "A", "3", "05", "12", "67", "307", "", "", "", "", "", "", "",
                "", "1.6", "1.2", "1.2"}, one(nmea.formatGsa(gps)));
        // One group per system under its own talker; SBAS goes with GPS.
        List<String[]> gsv = parse(nmea.formatGsv(gps));
        assertArrayEquals(new String[]{"GPGSV", "1", "1", "03", "05", "90", "000", "40", "12", "00", "000", "30",
                "44", "20", "010", "20"}, gsv.get(0));
        assertArrayEquals(new String[]{"GLGSV", "1", "1", "01", "67", "00", "120", "35"}, gsv.get(1));
        assertArrayEquals(new String[]{"GBGSV", "1", "1", "01", "202", "10", "200", ""}, gsv.get(2));
        assertArrayEquals(new String[]{"GAGSV", "1", "1", "01", "307", "00", "240", "25"}, gsv.get(3));
        assertEquals(4, gsv.size());
        // Compat mode 0: all six in GP sentences of four.
        nmea.setGsvCompatMode(0);
        gsv = parse(nmea.formatGsv(gps));
        assertEquals(2, gsv.size());
        assertArrayEquals(new String[]{"GPGSV", "2", "2", "06", "202", "10", "200", "", "307", "00", "240", "25"},
                gsv.get(1));
    }

    @Test
    public void dopComesFromTheReceiverOrFromTheGeometry() {
        // By default the DOP reported by the receiver under the GN talker is used in GSA.
        gps.setPdop("GN", "2.0");
        gps.setHdop("GN", "1.1");
        gps.setVdop("GN", "1.7");
        String[] gsa = one(nmea.formatGsa(gps));
        assertArrayEquals(new String[]{"2.0", "1.1", "1.7"}, new String[]{gsa[15], gsa[16], gsa[17]});
        // DOP mode 2 ignores the receiver's values and computes them from the used satellites, and
        // GGA's HDOP follows that choice.
        nmea.setDopMode(2);
        gsa = one(nmea.formatGsa(gps));
        assertArrayEquals(new String[]{"1.6", "1.2", "1.2"}, new String[]{gsa[15], gsa[16], gsa[17]});
        assertEquals("1.2", one(nmea.formatGga(gps))[8]);
        // Three satellites give no position: the values stay at their limit.
        ArrayList<GpsSatelliteInfo> three = gps.copySatellites();
        three.remove(0);
        assertArrayEquals(new double[]{99.9, 99.9, 99.9}, NmeaFormatter.computeDop(gps, three), 0);
    }

    @Test
    public void headingAndPressureSentencesCarryTheSensors() {
        gps.setRotationVector(new float[]{0f, 0f, -0.70710677f, 0.70710677f}); // facing east
        // Pressure is in bar: 1.01325 bar × 29.53 ≈ 29.9213 inHg, the first value MDA and MMB
        // carry.
        gps.setPressure(1.01325f);
        double declination = gps.getDeclination();
        String[] hdg = one(nmea.formatHdg(gps));
        // HDG carries the magnetic heading 90.0, empty deviation fields, and the declination as
        // variation with E or W.
        assertArrayEquals(new String[]{"HCHDG", "90.0", "", "", fmt(Math.abs(declination)), declination < 0 ? "W" : "E"}, hdg);
        assertArrayEquals(new String[]{"HCHDT", fmt(gps.getTrueHeading()), "T"}, one(nmea.formatHdt(gps)));
        // Only the pressure pair is filled; temperature, humidity, dew point and wind fields stay
        // empty but keep their unit letters.
        assertArrayEquals(new String[]{"WIMDA", "29.9213", "I", "1.01325", "B", "", "C", "", "C", "", "", "", "C",
                "", "T", "", "M", "", "N", "", "M"}, one(nmea.formatMda(gps)));
        assertArrayEquals(new String[]{"WIMMB", "29.9213", "I", "1.01325", "B"}, one(nmea.formatMmb(gps)));
        // prepareXdr takes the values that formatXdr later reports, so a change made between the
        // two calls does not appear.
        nmea.prepareXdr(gps);
        gps.setPressure(0.9f); // taken after prepareXdr: not reported
        String[] xdr = one(nmea.formatXdr(gps));
        assertArrayEquals(new String[]{"WIXDR", "P", "1.01325", "B", "Barometer", "A", "D", "PTCH", "A", "D", "ROLL"},
                new String[]{xdr[0], xdr[1], xdr[2], xdr[3], xdr[4], xdr[5], xdr[7], xdr[8], xdr[9], xdr[11], xdr[12]});
        // Pitch and roll come from a rotation about the vertical axis only, so they are near zero;
        // the tolerance absorbs rounding from the quaternion.
        assertEquals(0, Double.parseDouble(xdr[6]), 0.05);
        assertEquals(0, Double.parseDouble(xdr[10]), 0.05);
    }

    @Test
    public void withoutDataTheFieldsStayEmpty() {
        GpsTracker none = new GpsTracker(new Logger(5));
        // With no fix, RMC has status V and mode N, and the talker falls back to GP.
        assertArrayEquals(new String[]{"GPRMC", "", "V", "", "", "", "", "", "", "", "", "", "N"}, one(nmea.formatRmc(none)));
        // GGA reports quality 0, 00 satellites and HDOP at its 99.9 limit even with no data.
        assertArrayEquals(new String[]{"GPGGA", "", "", "", "", "", "0", "00", "99.9", "", "M", "", "M", "", ""},
                one(nmea.formatGga(none)));
        // GSV still sends one sentence, counting zero satellites.
        assertArrayEquals(new String[]{"GPGSV", "1", "1", "00"}, one(nmea.formatGsv(none)));
        assertArrayEquals(new String[]{"HCHDT", "", "T"}, one(nmea.formatHdt(none)));
        assertArrayEquals(new String[]{"WIMMB", "", "I", "", "B"}, one(nmea.formatMmb(none)));
        nmea.prepareXdr(none);
        // XDR still names the pressure transducer with an empty value, and without a rotation
        // vector no pitch or roll groups follow.
        assertArrayEquals(new String[]{"WIXDR", "P", "", "B", "Barometer"}, one(nmea.formatXdr(none)));
    }

    @Test
    public void compatCogAndMagvarModesChangeTheirFields() {
        gps.setRotationVector(new float[]{0f, 0f, -0.70710677f, 0.70710677f});
        double declination = gps.getDeclination();
        // Each sentence type has its own compat mode; setting RMC, HDG and MDA to 0 switches their
        // talker to GP and leaves GGA unchanged.
        nmea.setRmcCompatMode(0);
        nmea.setHdgCompatMode(0);
        nmea.setMdaCompatMode(0);
        assertEquals("GPHDG", one(nmea.formatHdg(gps))[0]);
        assertEquals("GPMDA", one(nmea.formatMda(gps))[0]);
        assertEquals("GNGGA", one(nmea.formatGga(gps))[0]); // its own compat mode is still 1
        // COG mode 2 puts the true heading from the rotation vector into RMC's course field in
        // place of the 45.5 bearing; magvar mode 1 fills the variation from the declination.
        nmea.setCogMode(2);
        nmea.setMagvarMode(1);
        String[] rmc = one(nmea.formatRmc(gps));
        assertArrayEquals(new String[]{"GPRMC", fmt(gps.getTrueHeading()), fmt(Math.abs(declination)),
                declination < 0 ? "W" : "E"}, new String[]{rmc[0], rmc[8], rmc[10], rmc[11]});
        nmea.setMagvarMode(2);
        rmc = one(nmea.formatRmc(gps));
        // Magvar mode 2 reports a variation of 0.0 E.
        assertArrayEquals(new String[]{"0.0", "E"}, new String[]{rmc[10], rmc[11]});
    }

    private static String fmt(double v) {
        // Adding 360 before the modulo maps any value in -360 to 360 into 0 to 360, so -3.2
        // becomes 356.8; Locale.US keeps a decimal point.
        return String.format(Locale.US, "%.1f", (v + 360) % 360);
    }

    /**
     * Checks each sentence's frame ("$", "*HH" and CR LF) and checksum, and returns its fields,
     * the talker and type first.
     */
    static List<String[]> parse(String text) {
        // The whole text is the failure message, so a bad frame shows every sentence.
        assertTrue(text, text.endsWith("\r\n"));
        List<String[]> sentences = new ArrayList<>();
        for (String s : text.split("\r\n")) {
            assertEquals(s, '$', s.charAt(0));
            int star = s.indexOf('*');
            int sum = 0;
            // The checksum is the XOR of every character between $ and *, compared as two
            // uppercase hex digits.
            for (char c : s.substring(1, star).toCharArray()) sum ^= c;
            assertEquals(s, String.format("%02X", sum), s.substring(star + 1));
            // The limit of -1 keeps trailing empty fields, which the expected arrays count.
            sentences.add(s.substring(1, star).split(",", -1));
        }
        return sentences;
    }

    private static String[] one(String text) {
        List<String[]> sentences = parse(text);
        assertEquals(1, sentences.size());
        return sentences.get(0);
    }
}
