package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit, which no Maven repository serves (see io.fabric.sdk.android.Fabric).
 */
public class Crashlytics extends Kit {
}
