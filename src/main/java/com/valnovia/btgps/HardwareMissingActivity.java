/*
 * Shows a fixed explanation followed by one line for each of GPS and Bluetooth that the package
 * manager reports as absent.
 */
package com.valnovia.btgps;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown by ShimActivity when the device lacks GPS or Bluetooth; names the hardware that is missing.
 */
public class HardwareMissingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hardware_missing);
        // the same two features that ShimActivity checks
        PackageManager pm = getPackageManager();
        StringBuilder text = new StringBuilder(getString(R.string.hardware_missing_text));
        // A device with Bluetooth but no GPS gets the base text, a newline and only the GPS line;
        // with both features present, only the base text remains.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
            text.append('\n').append(getString(R.string.hardware_missing_gps));
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
            text.append('\n').append(getString(R.string.hardware_missing_bluetooth));
        ((TextView) findViewById(R.id.hardware_missing_textview)).setText(text);
    }
}
