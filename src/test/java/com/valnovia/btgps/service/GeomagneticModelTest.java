/*
 * Compares the declination from the app's GeomagneticModel with Android's GeomagneticField at six
 * widely spread places at one fixed UTC instant, allowing one degree of difference. Both
 * constructors take latitude, longitude, altitude in metres and a time in milliseconds.
 */
package com.valnovia.btgps.service;

import static org.junit.Assert.assertEquals;

import android.hardware.GeomagneticField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GeomagneticModelTest {

    /** The app's own model agrees with the framework's newer one where both are valid. */
    @Test
    public void declinationMatchesFrameworkModel() {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, including the time of day, so the instant is midnight UTC on
        // the set day however the test is run.
        c.clear();
        c.set(2019, Calendar.JUNE, 1);
        long t = c.getTimeInMillis();
        // Each row is latitude, longitude and altitude in metres, covering both hemispheres, high
        // latitudes and the origin.
        float[][] places = {{52.5f, 13.4f, 40f}, {37.8f, -122.4f, 10f}, {-33.9f, 151.2f, 50f},
                {64.1f, -21.9f, 0f}, {-54.8f, -68.3f, 20f}, {0f, 0f, 0f}};
        for (float[] p : places) {
            float expected = new GeomagneticField(p[0], p[1], p[2], t).getDeclination();
            float actual = new GeomagneticModel(p[0], p[1], p[2], t).getDeclination();
            assertEquals("at " + p[0] + "," + p[1], expected, actual, 1.0f);
        }
    }
}
