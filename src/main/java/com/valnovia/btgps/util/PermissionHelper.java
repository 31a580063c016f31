/*
 * Two stateless static checks. isNetworkConnected asks ConnectivityManager for the active network
 * and reports false when the manager or the network is missing. isPremium reaches the running
 * service through ServiceMain.getInstance and answers false whenever the service or its
 * LicenseManager is absent.
 */
package com.valnovia.btgps.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.service.licensing.LicenseManager;

/**
 * isNetworkConnected: whether the device has a working network connection (the service seeds its
 * connectivity flag with it). isPremium: whether the running service holds a paid licence.
 */
public class PermissionHelper {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPremium(Context context) {
        ServiceMain service = ServiceMain.getInstance();
        // Before the service has been created getInstance gives null, and the chain answers false
        // rather than throwing.
        LicenseManager lm = service != null ? service.getLicenseManager() : null;
        return lm != null && lm.hasPaidLicense();
    }
}
