/*
 * Computes magnetic declination for one position and time from a spherical harmonic field model.
 * The constructor does all the work once: it clamps the latitude, converts the geodetic position
 * to geocentric latitude and radius, builds Legendre values for the colatitude, and makes powers
 * of the radius ratio and sines and cosines of multiples of the longitude. It then sums every
 * degree and order term with coefficients moved to the given time, and rotates the result back to
 * the geodetic frame. Only the north and east components are kept, and getDeclination reads them.
 */
package com.valnovia.btgps.service;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class GeomagneticModel {
    /**
     * Built for degrees 0 to 13, one more than the constructor's deepest index of 12.
     */
    private static final float schmidtNormalizationFactor[][] = buildSchmidtFactors(13);
    /**
     * Built with the default time zone. The constructor measures elapsed time from this instant.
     */
    private static final long epochMillis = (new GregorianCalendar(2015, Calendar.FEBRUARY, 1)).getTimeInMillis();
    /**
     * Row n holds orders m = 0..n. Row 0 is never read because the sum starts at degree 1, and the
     * row count of 13 sets terms in the constructor.
     */
    private static final float gCoefficients[][] = {
            {0.0f},
            {-29438.2f, -1493.5f},
            {-2444.5f, 3014.7f, 1679.0f},
            {1351.8f, -2351.6f, 1223.6f, 582.3f},
            {907.5f, 814.8f, 117.8f, -335.6f, 69.7f},
            {-232.9f, 360.1f, 191.7f, -141.3f, -157.2f, 7.7f},
            {69.4f, 67.7f, 72.3f, -129.1f, -28.4f, 13.6f, -70.3f},
            {81.7f, -75.9f, -7.1f, 52.2f, 15.0f, 9.1f, -3.0f, 5.9f},
            {24.2f, 8.9f, -16.9f, -3.1f, -20.7f, 13.3f, 11.6f, -16.3f, -2.1f},
            {5.5f, 8.8f, 3.0f, -3.2f, 0.6f, -13.2f, -0.1f, 8.7f, -9.1f, -10.4f},
            {-2.0f, -6.1f, 0.2f, 0.6f, -0.5f, 1.8f, -0.7f, 2.2f, 2.4f, -1.8f, -3.6f},
            {3.0f, -1.4f, -2.3f, 2.1f, -0.8f, 0.6f, -0.7f, 0.1f, 1.7f, -0.2f, 0.4f, 3.5f},
            {-2.0f, -0.1f, 0.5f, 1.2f, -0.9f, 0.9f, 0.1f, 0.6f, -0.4f, -0.5f, 0.2f, -0.9f, 0.0f},
    };
    /**
     * Order 0 entries are zero, and they are multiplied by sin(0) = 0 in any case.
     */
    private static final float hCoefficients[][] = {
            {0.0f},
            {0.0f, 4796.3f},
            {0.0f, -2842.4f, -638.8f},
            {0.0f, -113.7f, 246.5f, -537.4f},
            {0.0f, 283.3f, -188.6f, 180.7f, -330.0f},
            {0.0f, 46.9f, 196.5f, -119.9f, 16.0f, 100.6f},
            {0.0f, -20.1f, 32.8f, 59.1f, -67.1f, 8.1f, 61.9f},
            {0.0f, -54.3f, -19.5f, 6.0f, 24.5f, 3.5f, -27.7f, -2.9f},
            {0.0f, 10.1f, -18.3f, 13.3f, -14.5f, 16.2f, 6.0f, -9.2f, 2.4f},
            {0.0f, -21.8f, 10.7f, 11.8f, -6.8f, -6.9f, 7.9f, 1.0f, -3.9f, 8.5f},
            {0.0f, 3.3f, -0.4f, 4.6f, 4.4f, -7.9f, -0.6f, -4.2f, -2.9f, -1.1f, -8.8f},
            {0.0f, 0.0f, 2.1f, -0.6f, -1.1f, 0.7f, -0.2f, -2.1f, -1.5f, -2.6f, -2.0f, -2.3f},
            {0.0f, -1.0f, 0.3f, 1.8f, -2.2f, 0.3f, 0.7f, -0.1f, 0.3f, 0.2f, -0.9f, -0.2f, 0.8f},
    };
    /**
     * Yearly rates. The constructor adds them to the base tables after scaling by elapsedYears.
     */
    private static final float dGCoefficients[][] = {
            {0.0f},
            {7.0f, 9.0f},
            {-11.0f, -6.2f, 0.3f},
            {2.4f, -5.7f, 2.0f, -11.0f},
            {-0.8f, -0.9f, -6.5f, 5.2f, -4.0f},
            {-0.3f, 0.6f, -0.8f, 0.1f, 1.2f, 1.4f},
            {-0.8f, -0.5f, -0.1f, 1.6f, -1.6f, 0.0f, 1.2f},
            {-0.3f, -0.2f, -0.3f, 0.9f, 0.1f, -0.6f, -0.9f, 0.7f},
            {-0.1f, 0.2f, -0.2f, 0.5f, -0.1f, 0.4f, 0.4f, -0.1f, 0.4f},
            {-0.1f, -0.1f, 0.0f, 0.4f, -0.4f, 0.0f, 0.3f, 0.0f, 0.0f, -0.3f},
            {0.0f, 0.0f, -0.1f, 0.2f, -0.1f, -0.2f, 0.0f, -0.1f, -0.2f, -0.1f, 0.0f},
            {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -0.1f, 0.0f, 0.0f, 0.0f, -0.1f, 0.0f, -0.1f},
            {0.0f, 0.0f, 0.0f, 0.0f, -0.1f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -0.1f},
    };
    private static final float dHCoefficients[][] = {
            {0.0f},
            {0.0f, -30.2f},
            {0.0f, -29.6f, -17.3f},
            {0.0f, 6.5f, -0.8f, -2.0f},
            {0.0f, -0.4f, 5.8f, 3.8f, -3.5f},
            {0.0f, 0.2f, 2.3f, 0.0f, 3.3f, -0.6f},
            {0.0f, 0.3f, -1.5f, -1.2f, 0.4f, 0.2f, 1.3f},
            {0.0f, 0.6f, 0.5f, -0.8f, -0.2f, -1.1f, 0.1f, 0.2f},
            {0.0f, -0.4f, 0.6f, -0.1f, 0.6f, -0.2f, -0.5f, 0.5f, 0.1f},
            {0.0f, -0.3f, 0.1f, -0.4f, 0.3f, 0.1f, 0.0f, -0.1f, 0.5f, 0.2f},
            {0.0f, 0.0f, 0.1f, -0.2f, 0.1f, -0.1f, 0.1f, 0.0f, -0.1f, 0.2f, 0.0f},
            {0.0f, 0.0f, 0.1f, 0.0f, 0.1f, 0.0f, 0.0f, 0.1f, 0.0f, -0.1f, 0.0f, -0.1f},
            {0.0f, 0.0f, 0.0f, -0.1f, 0.1f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -0.1f},
    };
    /**
     * Set by convertToGeocentric. The three fields after it are filled before the constructor
     * returns.
     */
    private float geocentricLatitude;
    private float longitudeRadians;
    private float geocentricRadius;
    private float northComponent;
    private float eastComponent;

    public GeomagneticModel(float latitude, float longitude, float altitude, long timeMillis) {
        final int terms = gCoefficients.length;
        // Keeps cos(latitude) away from zero, so tan in convertToGeocentric and invCosLatitude
        // below stay finite.
        latitude = Math.min(89.99999f, Math.max(-89.99999f, latitude));
        convertToGeocentric(latitude, longitude, altitude);
        // The table is indexed by colatitude (pi/2 minus the geocentric latitude) up to degree 12.
        LegendreTable table = new LegendreTable(terms - 1, (float) (Math.PI / 2.0 - geocentricLatitude));
        // Entry k is (6371.2 / r)^k. The sum reads index i+2, up to 14, so terms+2 = 15 entries
        // are needed.
        float inverseRadiusExponents[] = new float[terms + 2];
        inverseRadiusExponents[0] = 1.0f;
        inverseRadiusExponents[1] = (float) 6371.2 / geocentricRadius;
        for (int i = 2; i < inverseRadiusExponents.length; ++i) {
            inverseRadiusExponents[i] = inverseRadiusExponents[i - 1] * inverseRadiusExponents[1];
        }
        float cosMLongitude[] = new float[terms];
        float sinMLongitude[] = new float[terms];
        float gcX = 0.0f, gcY = 0.0f, gcZ = 0.0f;
        sinMLongitude[0] = 0.0f;
        cosMLongitude[0] = 1.0f;
        sinMLongitude[1] = (float) Math.sin(longitudeRadians);
        cosMLongitude[1] = (float) Math.cos(longitudeRadians);
        // Angle addition from two smaller, already filled indexes. For example, with i = 5 we get
        // a = 2 and b = 3, so sin5x = sin2x·cos3x + cos2x·sin3x.
        for (int i = 2; i < terms; ++i) {
            int a = i >> 1;
            int b = i - a;
            sinMLongitude[i] = sinMLongitude[a] * cosMLongitude[b] + cosMLongitude[a] * sinMLongitude[b];
            cosMLongitude[i] = cosMLongitude[a] * cosMLongitude[b] - sinMLongitude[a] * sinMLongitude[b];
        }
        final float invCosLatitude = 1.0f / (float) Math.cos(geocentricLatitude);
        // A time before the epoch gives negative years, and the coefficients are then extrapolated
        // backwards.
        long t = timeMillis - epochMillis;
        // elapsed 365-day years since the coefficient epoch
        float elapsedYears = t / 3.1536E10f;
        // i is the degree and j is the order. Each term scales by the radius ratio to the power
        // i+2.
        for (int i = 1; i < terms; ++i) {
            for (int j = 0; j <= i; ++j) {
                float g = gCoefficients[i][j] + elapsedYears * dGCoefficients[i][j];
                float h = hCoefficients[i][j] + elapsedYears * dHCoefficients[i][j];
                float gTilde = g * cosMLongitude[j] + h * sinMLongitude[j];
                float hTilde = g * sinMLongitude[j] - h * cosMLongitude[j];
                // The north sum uses the theta derivative, the east sum uses order j times the
                // Legendre value over cos(latitude), and the down sum uses the factor (i+1).
                gcX += inverseRadiusExponents[i + 2] * gTilde * table.legendreDerivative[i][j]
                        * schmidtNormalizationFactor[i][j];
                gcY += inverseRadiusExponents[i + 2] * j * hTilde * table.legendre[i][j]
                        * schmidtNormalizationFactor[i][j] * invCosLatitude;
                gcZ -= (i + 1) * inverseRadiusExponents[i + 2] * gTilde * table.legendre[i][j]
                        * schmidtNormalizationFactor[i][j];
            }
        }
        // The geocentric and geodetic frames differ by this rotation about the east axis, which
        // mixes north and down.
        double rotationAngle = Math.toRadians(latitude) - geocentricLatitude;
        northComponent = (float) (gcX * Math.cos(rotationAngle) + gcZ * Math.sin(rotationAngle));
        eastComponent = gcY;
        final float verticalComponent = (float) (-gcX * Math.sin(rotationAngle) + gcZ * Math.cos(rotationAngle));
    }

    /**
     * Recurrence S(n,0) = S(n-1,0)(2n-1)/n, then S(n,m) = S(n,m-1)·sqrt((n-m+1)·(2 if m=1)/(n+m)).
     * For example, n=2 gives 1.5, then 1.5·sqrt(4/3) ≈ 1.732, then 1.732·sqrt(1/4) ≈ 0.866.
     */
    private static float[][] buildSchmidtFactors(int terms) {
        float p[][] = new float[terms + 1][];

        p[0] = new float[]{1.0f};
        for (int n = 1; n <= terms; ++n) {
            p[n] = new float[n + 1];
            p[n][0] = p[n - 1][0] * (2 * n - 1) / n;
            for (int m = 1; m <= n; ++m) {
                p[n][m] = p[n][m - 1] * (float) Math.sqrt((float) ((n - m + 1) * (m == 1 ? 2 : 1)) / (n + m));
            }
        }
        return p;
    }

    /**
     * Degrees in -180..180, positive when the east component is positive.
     */
    public float getDeclination() {
        return (float) Math.toDegrees(Math.atan2(eastComponent, northComponent));
    }

    /**
     * Works in kilometres, with a and b as the ellipsoid semi-axes.
     */
    private void convertToGeocentric(float latitude, float longitude, float altitude) {
        final float a = 6378137.0f / 1000.0f, b = 6356752.3142f / 1000.0f;
        altitude = altitude / 1000.0f;

        double radLatitude = Math.toRadians(latitude);
        float clat = (float) Math.cos(radLatitude);
        float slat = (float) Math.sin(radLatitude);
        float sqrtTerm = (a * a * clat * clat + b * b * slat * slat);
        // The altitude is scaled by sqrt(a²cos² + b²sin²), the same root that is reused in the
        // radius below.
        float offset = altitude * (float) Math.sqrt(sqrtTerm);
        // Divides by clat, which is nonzero because the constructor clamps the latitude.
        geocentricLatitude = (float) Math.atan(slat / clat * (b * b + offset) / (a * a + offset));
        longitudeRadians = (float) Math.toRadians(longitude);
        geocentricRadius = (float) Math.sqrt(
                altitude * altitude + 2.0f * altitude * (float) Math.sqrt(sqrtTerm)
                        + (a * a * a * a * clat * clat + b * b * b * b * slat * slat) / sqrtTerm);
    }

    /**
     * Holds associated Legendre values of cos theta and their theta derivatives. Row i has entries
     * j = 0..i, and each row is built from the one or two rows before it.
     */
    private static class LegendreTable {
        public final float legendre[][];
        public final float legendreDerivative[][];

        public LegendreTable(int maxN, float thetaRadians) {
            float cosTheta = (float) Math.cos(thetaRadians);
            float sinTheta = (float) Math.sin(thetaRadians);
            final int terms = maxN + 1;
            legendre = new float[terms][];
            legendreDerivative = new float[terms][];

            legendre[0] = new float[]{1.0f};
            legendreDerivative[0] = new float[]{0.0f};
            for (int i = 1; i <= maxN; ++i) {
                legendre[i] = new float[i + 1];
                legendreDerivative[i] = new float[i + 1];
                for (int j = 0; j <= i; ++j) {
                    if (i == j) {
                        // Diagonal: P(i,i) = sinθ·P(i-1,i-1).
                        legendre[i][j] = sinTheta * legendre[i - 1][j - 1];
                        legendreDerivative[i][j] = cosTheta * legendre[i - 1][j - 1]
                                + sinTheta * legendreDerivative[i - 1][j - 1];
                    } else if (i == 1 || j == i - 1) {
                        legendre[i][j] = cosTheta * legendre[i - 1][j];
                        legendreDerivative[i][j] = -sinTheta * legendre[i - 1][j]
                                + cosTheta * legendreDerivative[i - 1][j];
                    } else {
                        // For example, i=2, j=0 gives k = 1/3, so P(2,0) = cos²θ − 1/3.
                        float k = (float) ((i - 1) * (i - 1) - j * j) / (float) ((2 * i - 1) * (2 * i - 3));
                        legendre[i][j] = cosTheta * legendre[i - 1][j] - k * legendre[i - 2][j];
                        // The product rule applied to the line above, with d(cosθ)/dθ = −sinθ.
                        legendreDerivative[i][j] = -sinTheta * legendre[i - 1][j]
                                + cosTheta * legendreDerivative[i - 1][j] - k * legendreDerivative[i - 2][j];
                    }
                }
            }
        }
    }
}
