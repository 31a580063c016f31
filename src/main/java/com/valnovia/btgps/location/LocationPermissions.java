package com.valnovia.btgps.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnovia.btgps.util.Logger;

/**
 * Android permissions check for GPS access.
 */
public class LocationPermissions {

    /**
     * Both hasAllPermissions and requestLocationPermissions use this array, so a new entry is
     * checked and requested together.
     */
    public final static String[] requiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Checks if location is enabled.
     *
     * @param context {@link android.content.Context}
     * @return Whether location is enabled
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        // API 28+ asks LocationManager directly. A null manager counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isLocationEnabled();
        }
        // API 19–27: only high-accuracy mode (GPS plus network) counts as enabled, and a missing
        // setting returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }
            return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            // Before API 19, both GPS and network providers must appear in the allowed-providers
            // list.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Checks that the app has all required permissions.
     *
     * @param activity  Android {@link android.app.Activity} context
     * @param logger    {@link Logger}
     * @param doLog     Whether to write permission failures
     * @param logTag    Logging tag
     * @return Whether all permissions are granted
     */
    public static boolean hasAllPermissions(Activity activity, Logger logger, boolean doLog, String logTag) {
        boolean granted = true;
        for (String permission : requiredPermissions) {
            // Non-short-circuit &= checks every permission, so each missing one gets logged.
            granted &= checkPermission(activity, permission, logger, doLog, logTag);
        }
        return granted;
    }

    /**
     * Checks that the app has a single permission.
     * @param activity  Android {@link android.app.Activity} context
     * @param permission Permission to check
     * @param logger    {@link Logger}
     * @param doLog     Whether to write permission failures
     * @param logTag    Logging tag
     * @return Whether the permission is granted
     */
    private static boolean checkPermission(Activity activity, String permission, Logger logger, boolean doLog, String logTag) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true;
        // When doLog is true, logger must be non-null. The message is the permission name prefixed
        // with '!'.
        if (doLog) logger.log(logTag, 3, '!' + permission);
        return false;
    }

    /**
     * Checks that all required permissions are granted and location is enabled.
     *
     * @param activity  Android {@link android.app.Activity} context
     * @param logger    {@link Logger}
     * @param doLog     Whether to write permission failures
     * @param logTag    Logging tag
     * @return Whether permissions are granted and location is enabled
     */
    public static boolean hasLocationAccess(Activity activity, Logger logger, boolean doLog, String logTag) {

        // && short-circuits, so location mode is read only after all permissions are granted.
        return hasAllPermissions(activity, logger, doLog, logTag) && isLocationEnabled(activity);
    }

    /**
     * Sends a request to the system to allow the use of the device's GPS.
     * Android will prompt to the user.
     *
     * @param activity    Android {@link android.app.Activity} context
     * @param requestCode Arbitrary code passed back with the result
     */
    public static void requestLocationPermissions(Activity activity, int requestCode) {
        // Returns at once. The user's answer arrives later in the activity's
        // onRequestPermissionsResult with the same requestCode.
        ActivityCompat.requestPermissions(activity, requiredPermissions, requestCode);
    }

}
