/*
 * Launch router with no layout. It first checks for GPS and Bluetooth, unless the hwr_bypass
 * preference is set, and sends devices that fail to HardwareMissingActivity, then finishes.
 * Otherwise a first run goes to onboarding and clears the first_run flag. Later runs go to
 * MainActivity when location access is in place, or back to onboarding when it is not.
 */
package com.valnovia.btgps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnovia.btgps.location.LocationPermissions;
import com.valnovia.btgps.util.Logger;

public class ShimActivity extends Activity{

    //logger
    private Logger logger = ApplicationMain.getLogger();
    public final String tag = ShimActivity.class.getName();

    /**
     * Check for 1)GPS and 2)Bluetooth
     */
    private boolean hasRequiredHardware(){
        //check hw
        PackageManager pm = getPackageManager();
        // missing becomes true when either feature is missing, so the result is true only if both
        // GPS and Bluetooth are reported.
        boolean missing = false;
        // The non-short-circuit OR evaluates both features. For example, with GPS present and
        // Bluetooth absent, missing becomes true and the method returns false.
        missing = missing | !pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        missing = missing | !pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        return !missing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //check if onboarding needs to be started
        SharedPreferences prefs = getSharedPreferences("shim_prefs", Context.MODE_PRIVATE);
        // When true, the hardware check is skipped even on devices that fail it.
        boolean HWR_bypass = prefs.getBoolean("hwr_bypass", false);
        if(!hasRequiredHardware() && !HWR_bypass){
            logger.log(tag, Log.VERBOSE, "Device does not meet minimum hardware requirements!");
            Intent intent1 = new Intent(this, HardwareMissingActivity.class);
            startActivity(intent1);
            ////////////////// analytics
            FirebaseAnalytics mFA = FirebaseAnalytics.getInstance(this);
            // The user property is recorded before finish() ends the activity.
            if(mFA!=null) mFA.setUserProperty("key_str_min_hw", "false");
            //finally terminate
            finish();
            return;
        }
        if(HWR_bypass) logger.log(tag, Log.DEBUG, "User pref: bypass minimum hardware requirements");

        // Defaults to true, so a fresh install with no stored value counts as a first run.
        boolean isFirstRun = prefs.getBoolean("first_run", true);

        if(isFirstRun){
            logger.log(tag, Log.DEBUG, "isFirstRun, Starting OnboardingActivity");
            Intent intent1 = new Intent(this, OnboardingActivity.class);
            startActivity(intent1);
            // commit() writes synchronously. The flag is cleared as soon as onboarding starts,
            // whether or not it is completed, so the next launch takes the location-access branch.
            prefs.edit().putBoolean("first_run", false).commit();
        }else{
            // On later launches, a loss of permission or settings routes the user back through
            // onboarding instead of the main screen.
            boolean hasLocationAccess = LocationPermissions.hasLocationAccess(this, logger, true, tag);
            if(!hasLocationAccess){
                //start onboarding if location permissions/settings are NOT satisfied
                logger.log(tag, Log.DEBUG, "Perm/Settings fail  - starting OnboardingActivity");
                Intent intent1 = new Intent(this, OnboardingActivity.class);
                startActivity(intent1);
            }else{
                //pass through to MainActivity
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
            }
        }




    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
