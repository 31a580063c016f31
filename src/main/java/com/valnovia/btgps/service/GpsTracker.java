/*
 * Holds the latest position fix, satellite list, DOP strings, NMEA log and compass heading, fed
 * from Android location, GNSS status and sensor callbacks. A fix goes through submitLocation,
 * which keeps it only if isBetterLocation prefers it over the stored one; updateLocation then
 * copies its fields and recordLocation adds it to a short newest-first history. Sensor samples
 * arrive through setGravity and setGeomagnetic, or through setRotationVector; each rebuilds the
 * shared rotationMatrix, and updateOrientation then derives the magnetic heading. Declination and
 * true heading are derived only once a fix with altitude exists. Setters lock on the tracker,
 * while the NMEA log, satellite list and history each lock on their own collection and hand
 * readers copies.
 */
package com.valnovia.btgps.service;

import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.common.collect.EvictingQueue;
import com.google.maps.android.LatLng;
import com.google.maps.android.SphericalUtil;
import com.valnovia.btgps.util.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class GpsTracker {

    /**
     * Class name, used as the log tag for the rotation-matrix failure messages.
     */
    final String tag = GpsTracker.class.getName();
    private float pressure;
    /**
     * Holds at most 50 sentences; once it is full, each add drops the oldest, so a slow
     * drainNmeaLog caller loses the earliest lines instead of growing memory. Guarded by locking
     * on the queue itself.
     */
    private volatile EvictingQueue<String> nmeaLog;
    private Logger logger;
    /**
     * Set by updateLocation and never cleared; together with hasAltitude it gates the declination
     * and true-heading branch of updateOrientation.
     */
    private boolean hasLocation = false;

    private String provider;

    private boolean pressureSet = false;
    private boolean headingValid = false;
    private boolean headingSet = false;
    private boolean declinationValid = false;

    /**
     * Latest gravity and magnetometer samples, stored as clones; both must be non-null before
     * updateRotationMatrix can build a matrix.
     */
    private float[] gravity;
    private float[] geomagnetic;
    private boolean hasCompassAccuracy = false;
    private float trueHeading = 0.0f;
    private float magneticHeading = 0.0f;
    private float declination = 0.0f;
    private int compassAccuracy = 0;
    /**
     * When a longer array arrives, only its first four rotation-vector components are kept; see
     * setRotationVector.
     */
    private float[] rotationVector = new float[4];
    private String fixMode = "";
    /**
     * DOP values kept as raw NMEA text; only a GSA sentence from a talker other than GP or GL
     * replaces them.
     */
    private String pdop = "";
    private String hdop = "";
    private String vdop = "";
    private String talker = "";

    private String talkerId = "";
    private String satelliteType = "";
    private String fixSource = "";
    private String ggaTime = "";
    private String rmcDate = "";
    /**
     * Milliseconds from Location.getTime. It is 0 before the first fix, so the first submitted fix
     * is more than two minutes newer and is accepted.
     */
    private long fixTime = 0l;
    private double latitude = 0.0d;
    private double longitude = 0.0d;
    private boolean hasAltitude = false;
    private double altitude = 0.0d;
    private boolean hasSpeed = false;
    private float speed = 0.0f;
    private boolean hasBearing = false;
    private float bearing = 0.0f;
    private boolean hasAccuracy = false;
    /**
     * Meters
     */
    private float accuracy = 0.0f;
    private ArrayList<GpsSatelliteInfo> satellites;
    /**
     * Newest-first list of at most ten points, guarded by locking on the list.
     */
    private LinkedList<LatLng> locationHistory;

    {
        satellites = new ArrayList<>();
        locationHistory = new LinkedList<>();
    }

    /**
     * 4x4 rotation matrix shared by both sensor paths; whichever of setGravity/setGeomagnetic or
     * setRotationVector ran last decides its content.
     */
    volatile float[] rotationMatrix = new float[16];

    /**
     * Azimuth, pitch and roll in radians as written by SensorManager.getOrientation; only index 0
     * feeds the headings.
     */
    volatile float[] orientationAngles = new float[3];

    volatile float[] inclinationMatrix = new float[9];

    public GpsTracker(Logger logger) {
        this.logger = logger;
        nmeaLog = EvictingQueue.create(50);
    }

    /**
     * Converts the azimuth to degrees and wraps negative values into 0..360, so -90 becomes 270.
     * With a fix that has altitude, it also refreshes declination and sets trueHeading to azimuth
     * plus declination: -5 + 3 = -2, which wraps to 358. Otherwise true heading and declination
     * are flagged invalid but keep their last values.
     */
    private void updateOrientation() {
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        if (hasAltitude() && hasLocation()) {
            GeomagneticModel gm = new GeomagneticModel((float) getLatitude(), (float) getLongitude(), (float) getAltitude(), System.currentTimeMillis());
            declination = gm.getDeclination();
            declinationValid = true;

            float currHeading = (float) Math.toDegrees(orientationAngles[0]);
            if (currHeading < 0) currHeading += 360;
            magneticHeading = currHeading;
            headingSet = true;

            currHeading = (float) (Math.toDegrees(orientationAngles[0]) + declination);
            if (currHeading < 0) currHeading += 360;
            trueHeading = currHeading;
            headingValid = true;
        } else {
            headingValid = false;
            declinationValid = false;

            float currHeading = (float) Math.toDegrees(orientationAngles[0]);
            if (currHeading < 0) currHeading += 360;
            magneticHeading = currHeading;
            headingSet = true;
        }
    }

    /**
     * Returns false without touching rotationMatrix until both samples exist, and passes on
     * SensorManager's false when no matrix can be built from them.
     */
    private boolean updateRotationMatrix() {
        if (gravity != null && geomagnetic != null) {
            return SensorManager.getRotationMatrix(rotationMatrix,
                    inclinationMatrix,
                    gravity,
                    geomagnetic);
        } else {
            return false;
        }
    }

    /**
     * Unlike the gravity/geomagnetic path, this one reports no failure, so setRotationVector
     * always goes on to updateOrientation.
     */
    private void updateRotationFromVector() {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

    }

    public long getFixTime() {
        return fixTime;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public boolean hasBearing() {
        return hasBearing;
    }

    boolean hasCompassAccuracy() {
        return hasCompassAccuracy;
    }

    boolean isDeclinationValid() {
        return declinationValid;
    }

    boolean isHeadingSet() {
        return headingSet;
    }

    boolean isHeadingValid() {
        return headingValid;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    boolean hasPressure() {
        return pressureSet;
    }

    public boolean hasSpeed() {
        return hasSpeed;
    }

    /**
     * Returns null, not an empty list, when nothing was logged since the last drain. Copy and
     * clear happen under one lock, so no sentence is returned twice or lost between them.
     */
    public ArrayList<String> drainNmeaLog() {
        synchronized (nmeaLog) {
            if (nmeaLog.isEmpty()) {
                return null;
            }
            ArrayList<String> copy = new ArrayList<>(nmeaLog);
            nmeaLog.clear();
            return copy;
        }
    }

    /**
     * Safely adds the NMEA sentence to the log
     *
     * @param nmea the NMEA sentence
     */
    void logNmea(String nmea) {
        // Guava's EvictingQueue rejects null elements, so null is filtered out before the add.
        if (nmea == null) return;
        synchronized (nmeaLog) {
            nmeaLog.add(nmea);
        }
    }

    /**
     * Stores the value only when the talker is neither GP nor GL: a GN call updates pdop, while a
     * GP or GL call is ignored. setVdop and setHdop apply the same filter.
     */
    synchronized void setPdop(String talkerTemp, String pdop) {
        // test the talker
        if (!talkerTemp.contentEquals("GP")
                && !talkerTemp.contentEquals("GL")) {
            // if neither, set it since it is probably a multi system
            this.pdop = pdop;
        }
    }

    synchronized void setVdop(String talkerTemp, String vdop) {
        // test the talker
        if (!talkerTemp.contentEquals("GP")
                && !talkerTemp.contentEquals("GL")) {
            // if neither, set it since it is probably a multi system
            this.vdop = vdop;
        }
    }

    synchronized void setHdop(String talkerTemp, String hdop) {
        // test the talker
        if (!talkerTemp.contentEquals("GP")
                && !talkerTemp.contentEquals("GL")) {
            // if neither, set it since it is probably a multi system
            this.hdop = hdop;
        }
    }

    /**
     * Null on either side counts as unequal, so a candidate fix with no provider never counts as
     * the same provider.
     */
    private boolean stringsEqual(String s1, String s2) {
        if (s1 == null || s2 == null) return false;
        return s1.equals(s2);
    }

    /**
     * Returns null when empty; otherwise it builds new LatLng objects in newest-first order, so
     * callers can keep the array after the lock is released.
     */
    LatLng[] getRecentLocations() {
        synchronized (locationHistory) {
            if (locationHistory.isEmpty()) {
                return null;
            }
            LatLng[] copy = new LatLng[locationHistory.size()];
            for (int i = 0; i < locationHistory.size(); i++) {
                LatLng latLng = locationHistory.get(i);
                copy[i] = new LatLng(latLng.latitude, latLng.longitude, latLng.time);
            }
            return copy;
        }
    }

    /**
     * Provides the [pdop, hdop, vdop] array computed by NmeaFormatter from the satellites.
     */
    public double[] getComputedDop() {
        return NmeaFormatter.computeDop(this, null);
    }

    /**
     * Provides a [pdop, hdop, vdop] array.
     * Uses the numeric DOP values when parseable and otherwise the computed values.
     */
    public double[] getDop() {
        // If any of the three strings is not a number, all three parsed values are discarded and
        // the computed array is returned instead.
        try {
            double pdopTemp = Double.parseDouble(getPdop());
            double hdopTemp = Double.parseDouble(getHdop());
            double vdopTemp = Double.parseDouble(getVdop());

            return new double[]{pdopTemp, hdopTemp, vdopTemp};
        } catch (NumberFormatException ignored) {
            return NmeaFormatter.computeDop(this, null);
        }
    }

    /**
     * compass sensor accuracy
     *
     * @return the compass sensor accuracy
     */
    int getCompassAccuracy() {
        return compassAccuracy;
    }

    /**
     * the magnetic declination
     *
     * @return the magnetic declination
     */
    float getDeclination() {
        return declination;
    }

    /**
     * the current magnetic heading in degrees clockwise from magnetic north
     *
     * @return the current magnetic heading
     */
    float getMagneticHeading() {
        return magneticHeading;
    }

    /**
     * the current true north heading in degrees clockwise from true north
     *
     * @return the current true north heading
     */
    float getTrueHeading() {
        return trueHeading;
    }

    /**
     * latitude in decimal degrees
     *
     * @return the latitude in decimal degrees
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * longitude in decimal degrees
     *
     * @return the longitude in decimal degrees
     */
    public double getLongitude() {
        return longitude;
    }

    String getTalkerId() {
        return talkerId;
    }

    String getGgaTime() {
        return ggaTime;
    }

    /**
     * gets the horizontal dilution of precision
     */
    String getHdop() {
        return hdop;
    }

    String getSatelliteType() {
        return satelliteType;
    }

    String getRmcDate() {
        return rmcDate;
    }

    String getPdop() {
        return pdop;
    }

    String getVdop() {
        return vdop;
    }

    String getFixMode() {
        return fixMode;
    }

    String getTalker() {
        return talker;
    }

    String getFixSource() {
        return fixSource;
    }

    float getPressure() {
        return pressure;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Deep copy: each entry is rebuilt from its PRN plus copyFrom, so callers can read the result
     * while updateSatellites clears and refills the original.
     */
    ArrayList<GpsSatelliteInfo> copySatellites() {
        synchronized (satellites) {
            ArrayList<GpsSatelliteInfo> copy = new ArrayList<>(satellites.size());
            for (GpsSatelliteInfo sat : satellites) {
                GpsSatelliteInfo copySat = new GpsSatelliteInfo(sat.getPrn());
                copySat.copyFrom(sat);
                copy.add(copySat);
            }
            return copy;
        }
    }

    public float getSpeed() {
        return speed;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getBearing() {
        return bearing;
    }

    synchronized void setPressure(float pressure) {
        // The flag turns true on the first call and stays true; hasPressure reports it.
        if (!pressureSet) pressureSet = true;
        this.pressure = pressure;
    }

    /**
     * Keeps a newest-first trail that ignores jitter: a point is added only when it lies farther
     * from the newest stored point than the current reported accuracy. With accuracy 15 m, a fix
     * 10 m away is dropped and one 20 m away is pushed. Without a positive accuracy every fix is
     * pushed. Relies on updateLocation having already stored this fix's accuracy.
     */
    private void recordLocation(Location location) {
        synchronized (locationHistory) {
            if (locationHistory.size() == 0) {
                // The first point is always stored because there is nothing to measure against;
                // trimming is not needed at size one.
                locationHistory.push(new LatLng(location.getLatitude(), location.getLongitude(), location.getTime()));
                return;
            }
            if (hasAccuracy && accuracy > 0) {
                LatLng lastLocation = locationHistory.getFirst();
                LatLng nextLocation = new LatLng(location.getLatitude(), location.getLongitude(), location.getTime());
                // Great-circle distance in meters, computed on the Maps LatLng type that
                // SphericalUtil expects.
                double distance = SphericalUtil.computeDistanceBetween(
                        new com.google.android.gms.maps.model.LatLng(lastLocation.latitude, lastLocation.longitude),
                        new com.google.android.gms.maps.model.LatLng(nextLocation.latitude, nextLocation.longitude));
                if (distance <= accuracy) {
                    return;
                }
                // push current on to beginning of history
                locationHistory.push(nextLocation);
            } else { // there is no or invalid accuracy
                // push current on to beginning of history
                locationHistory.push(new LatLng(location.getLatitude(), location.getLongitude(), location.getTime()));
            }
            // trim location history to last 10
            while (locationHistory.size() > 10) {
                // Drops the oldest points from the tail until ten remain.
                locationHistory.removeLast();
            }
        }
    }

    /**
     * Copies every field without any quality check; submitLocation is the path that filters. Each
     * has* flag is stored next to its raw value, which Location reports as 0 when the flag is
     * false. Must run before recordLocation, which reads the new accuracy.
     */
    public void updateLocation(Location location) {
        provider = location.getProvider();
        fixTime = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        hasAltitude = location.hasAltitude();
        altitude = location.getAltitude();
        hasSpeed = location.hasSpeed();
        speed = location.getSpeed();
        hasBearing = location.hasBearing();
        bearing = location.getBearing();
        hasAccuracy = location.hasAccuracy();
        accuracy = location.getAccuracy();
        hasLocation = true;

        // update the history
        recordLocation(location);
    }

    /**
     * A fix more than two minutes newer always wins and one more than two minutes older always
     * loses. In between, a fix wins if it is more accurate, if it is newer and not less accurate,
     * or if it is newer, at most 200 m worse and from the same provider. Example: stored 10 m,
     * candidate 150 m, 30 s newer gives a delta of 140, so it is accepted from the same provider
     * and rejected from another.
     */
    private boolean isBetterLocation(Location location) {

        long timeDelta = location.getTime() - getFixTime(); // check away from current fix
        boolean isSignificantlyNewer = timeDelta > 120000; // 2 minutes newer than current fix
        boolean isSignificantlyOlder = timeDelta < -120000; // 2 minutes older than current fix
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }
        // The float difference is truncated to int, so gaps under one meter count as equal. For
        // 10.4 against 10.9 the delta is 0, so a newer fix wins through isNewer &&
        // !isLessAccurate.
        int accuracyDelta = (int) (location.getAccuracy() - getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = stringsEqual(location.getProvider(), getProvider());

        // prefer strategy
        // if more accurate
        // if newer and not less accurate
        // if newer, not significantly less accurate and from the same provider
        if (isMoreAccurate) {
            return true;
        }
        if (isNewer && !isLessAccurate) {
            return true;
        }
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    synchronized void onFixStatus(int timeToFirstFix) {
    }

    synchronized void setCompassAccuracy(int accuracy) {
        if (!hasCompassAccuracy) hasCompassAccuracy = true;
        compassAccuracy = accuracy;
    }

    /**
     * Clones the sample so the caller may reuse its array. Each call retries the matrix with the
     * latest gravity; on failure it only logs at debug level and leaves the headings unchanged.
     */
    synchronized void setGeomagnetic(float[] geomagnetic) {
        if (geomagnetic == null) return;
        this.geomagnetic = geomagnetic.clone();
        if (updateRotationMatrix()) {
            updateOrientation();
        } else {
            this.logger.log(tag, Log.DEBUG, "getRotationMatrix failed");
        }
    }

    /**
     * Shares the tracker lock with the sensor setters, so fix replacement and orientation updates
     * never interleave.
     */
    synchronized void submitLocation(Location location) {
        if (location == null) return;
        if (isBetterLocation(location)) {
            updateLocation(location);
        }
    }

    /**
     * Rebuilds the whole list under its lock from the current GnssStatus snapshot. Carrier
     * frequency is filled only on API 26 and later, where GnssStatus provides it.
     */
    void updateSatellites(GnssStatus status) {
        synchronized (satellites) {
            satellites.clear();
            for (int i = 0; i < status.getSatelliteCount(); ++i) {
                int prn = status.getSvid(i);
                GpsSatelliteInfo info = new GpsSatelliteInfo(prn);
                int type = status.getConstellationType(i);
                info.setConstellationType(type);
                info.setSnr(status.getCn0DbHz(i));
                info.setElevation(status.getElevationDegrees(i));
                info.setAzimuth(status.getAzimuthDegrees(i));
                info.setHasEphemeris(status.hasEphemerisData(i));
                info.setHasAlmanac(status.hasAlmanacData(i));
                info.setUsedInFix(status.usedInFix(i));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    info.setHasCarrierFrequency(status.hasCarrierFrequencyHz(i));
                    info.setCarrierFrequencyHz(status.getCarrierFrequencyHz(i));
                }
                satellites.add(info);
            }
        }
    }

    /**
     * Counterpart for the older GpsStatus callback; each entry is filled by
     * GpsSatelliteInfo.updateFrom under the same list lock.
     */
    void updateSatellitesLegacy(GpsStatus status) {
        synchronized (satellites) {
            satellites.clear();
            Iterable<GpsSatellite> satelliteIterable = status.getSatellites();
            for (GpsSatellite satellite : satelliteIterable) {
                GpsSatelliteInfo info = new GpsSatelliteInfo(satellite.getPrn());
                info.updateFrom(satellite);
                satellites.add(info);
            }
            onFixStatus(status.getTimeToFirstFix());
        }
    }

    /**
     * Formats signed degrees as D, D:M or D:M:S, with the last part given to at most five
     * decimals. Example: -122.5 with FORMAT_MINUTES gives -122:30; 37.7749 with FORMAT_SECONDS
     * gives 37:46:29.64, since 0.7749*60 = 46.494 and 0.494*60 = 29.64.
     */
    public static String formatCoordinate(double degrees, int type) {
        if (degrees < -180.0 || degrees > 180.0 || Double.isNaN(degrees)) {
            throw new IllegalArgumentException("coordinate=" + degrees);
        }
        if (type != Location.FORMAT_DEGREES && type != Location.FORMAT_MINUTES && type != Location.FORMAT_SECONDS) {
            throw new IllegalArgumentException("outputType=" + type);
        }
        StringBuilder sb = new StringBuilder();
        double unsigned;
        // The sign is written once up front and the rest works on the absolute value, so floor
        // splits degrees and minutes the same way for negative input.
        if (degrees < 0.0) {
            sb.append('-');
            unsigned = -degrees;
        } else {
            unsigned = degrees;
        }
        // The US locale keeps '.' as the decimal separator whatever the device locale is.
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("###.#####");
        double value = unsigned;
        if (type == Location.FORMAT_MINUTES || type == Location.FORMAT_SECONDS) {
            int deg = (int) Math.floor(value);
            sb.append(deg);
            sb.append(':');
            value = (value - deg) * 60.0;
            if (type == Location.FORMAT_SECONDS) {
                int min = (int) Math.floor(value);
                sb.append(min);
                sb.append(':');
                value = (value - min) * 60.0;
            }
        }
        sb.append(df.format(value));
        return sb.toString();
    }

    /**
     * Mirrors setGeomagnetic: a new gravity sample recomputes orientation only once a geomagnetic
     * sample has also arrived.
     */
    synchronized void setGravity(float[] gravity) {
        if (gravity == null) return;
        this.gravity = gravity.clone();
        if (updateRotationMatrix()) {
            updateOrientation();
        } else {
            this.logger.log(tag, Log.DEBUG, "getRotationMatrix failed");
        }
    }

    synchronized void setRotationVector(float[] rotationVector) {
        if (rotationVector == null) return;
        // A longer vector has its first four components copied into the existing four-element
        // array; arrays of four or fewer elements are cloned whole.
        if (rotationVector.length > 4) {
            System.arraycopy(rotationVector, 0, this.rotationVector, 0, 4);
        } else {
            this.rotationVector = rotationVector.clone();
        }
        updateRotationFromVector();
        updateOrientation();
    }
}
