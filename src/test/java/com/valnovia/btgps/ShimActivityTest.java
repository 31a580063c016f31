/*
 * Checks where the launcher activity sends the user, given the hardware features, the location
 * setting, the fine-location grant and two flags in shim_prefs. It then follows the onboarding
 * screens' Done button through the permission request and location settings to MainActivity.
 */
package com.valnovia.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntroFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShimActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with GPS and Bluetooth present and location on; single tests turn one
        // of them off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** Starts the launcher activity from the launcher intent and returns the intent it starts. */
    private Intent launch() {
        // Resolves the launcher intent as the home screen would and returns the first activity the
        // shim started, or null if it started none.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shim = Robolectric.buildActivity(ShimActivity.class, launcher).setup().get();
        return shadowOf(shim).getNextStartedActivity();
    }

    /**
     * Depth first, returning the first Button found; on the intro screens this is the button that
     * moves on, Next and then Done.
     */
    private static Button findButton(View v) {
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void firstRunShowsIntroAndDoneWaitsForLocationPermission() {
        Intent next = launch();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        OnboardingActivity intro = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        // Slides are found by the tags "0" and "1", their positions in the intro.
        assertTrue(intro.getSupportFragmentManager().findFragmentByTag("0") instanceof AppIntroFragment);
        Button progress = findButton(intro.getWindow().getDecorView());
        progress.performClick();
        assertTrue(intro.getSupportFragmentManager().findFragmentByTag("1") instanceof LocationPermissionSlide);

        progress.performClick(); // Done, held back: the permission is asked for instead
        assertEquals(2205, shadowOf(intro).getLastRequestedPermission().requestCode);
        // The permission request shows up as a started activity; the null after it shows
        // MainActivity was not started as well.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(intro).getNextStartedActivity().getAction());
        assertNull(shadowOf(intro).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted, Done starts MainActivity and finishes the intro.
        progress.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withLocationOffDoneOpensLocationSettings() {
        // Location is switched off while the permission is granted, so only the location setting
        // holds the user back.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OnboardingActivity intro = Robolectric.buildActivity(OnboardingActivity.class, launch()).setup().get();
        Button progress = findButton(intro.getWindow().getDecorView());
        progress.performClick();
        progress.performClick(); // Done on the permission slide; no Play services here
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void laterRunOpensMainActivityOnlyWithLocationAccess() {
        // Without the permission, a later run still goes to onboarding even though first_run is
        // false; once it is granted, launch goes straight to MainActivity.
        app.getSharedPreferences("shim_prefs", Context.MODE_PRIVATE).edit().putBoolean("first_run", false).commit();
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void missingGpsOpensHardwareMissingScreen() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        Intent next = launch();
        assertEquals(HardwareMissingActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(HardwareMissingActivity.class, next).setup().get();
        String text = ((TextView) screen.findViewById(R.id.hardware_missing_textview)).getText().toString();
        // Only GPS is missing, so the text names GPS and not Bluetooth.
        assertTrue(text.contains(app.getString(R.string.hardware_missing_gps)));
        assertFalse(text.contains(app.getString(R.string.hardware_missing_bluetooth)));
    }

    @Test
    public void hardwareBypassGoesOn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        // The bypass flag sends the user on to onboarding despite the missing GPS.
        app.getSharedPreferences("shim_prefs", Context.MODE_PRIVATE).edit().putBoolean("hwr_bypass", true).commit();
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());
    }
}
