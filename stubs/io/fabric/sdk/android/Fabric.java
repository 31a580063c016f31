package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting SDK, which no Maven repository serves: with() returns
 * the one instance. No kit runs and nothing is sent anywhere.
 */
public class Fabric {

    private static Fabric singleton;

    /**
     * Kits are ignored here; Fabric initializes them.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric();
        return singleton;
    }
}
