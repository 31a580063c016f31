/*
 * Reports an emulator when any one of several Build values matches a value known from emulator
 * images; the values are constants, so every call gives the same answer.
 */
package com.valnovia.btgps.util;

import android.os.Build;

/**
 * Tells whether the app runs in an emulator, from the build properties that emulator images set.
 */
public class EmulatorCheck {

    public static boolean check() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }
}
