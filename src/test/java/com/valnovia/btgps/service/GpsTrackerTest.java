/*
 * Checks two GpsTracker behaviours: which fixes enter its recent-location history, and that DOP
 * values set under any talker prefix come back from the plain getters. Each test builds its own
 * tracker, so no state is shared between them.
 */
package com.valnovia.btgps.service;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;

import com.valnovia.btgps.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

    /** A fix within its accuracy of the newest kept point is dropped; the oldest point does not count. */
    @Test
    public void historyKeepsOnlyFixesThatMovedFromTheNewestPoint() {
        GpsTracker tracker = new GpsTracker(new Logger(5));
        tracker.updateLocation(fix(52.5));
        tracker.updateLocation(fix(52.5009));   // about 100 m north: kept
        tracker.updateLocation(fix(52.50095));  // about 6 m on, within 10 m accuracy: dropped
        // The first fix always enters the empty history, so after one drop two entries remain.
        assertEquals(2, tracker.getRecentLocations().length);
        // 52.50005 is about 5.5 m from the first point but 0.00085 degrees, about 94 m, from the
        // newest, so it is kept: distance is measured only against the last entry.
        tracker.updateLocation(fix(52.50005));  // back near the first point, 100 m from the newest: kept
        assertEquals(3, tracker.getRecentLocations().length);
    }

    /** DOP from a talker that is neither GP nor GL, here Galileo's GA, is kept like the combined GN one. */
    @Test
    public void dopFromAnotherSystemsTalkerIsStored() {
        GpsTracker tracker = new GpsTracker(new Logger(5));
        tracker.setPdop("GA", "2.0");
        tracker.setHdop("GA", "1.1");
        tracker.setVdop("GA", "1.7");
        assertEquals("2.0", tracker.getPdop());
        assertEquals("1.1", tracker.getHdop());
        assertEquals("1.7", tracker.getVdop());
    }

    /**
     * All fixes share one meridian and a 10 m accuracy, so only latitude sets the distance; 0.0009
     * degrees of latitude is about 100 m.
     */
    private static Location fix(double latitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(13.4);
        l.setAccuracy(10);
        return l;
    }
}
