/*
 * Forwards network connectivity changes to ServiceMain.onConnectivityChanged. On Android N and
 * later, register installs a default-network callback that reports availability changes. On older
 * releases it registers this receiver for CONNECTIVITY_ACTION broadcasts, and onReceive derives
 * the flag from EXTRA_NO_CONNECTIVITY. unregister takes the same version branch as register and
 * undoes whichever was set up. With a null service, every entry point returns at once.
 */
package com.valnovia.btgps.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import com.valnovia.btgps.service.ServiceMain;

public class ConnectivityReceiver extends BroadcastReceiver {

    private final ServiceMain service;
    /**
     * Set only by register on N and later. It stays null on older releases or when no
     * ConnectivityManager was returned, and unregister then returns early.
     */
    private DefaultNetworkCallback networkCallback;


    public ConnectivityReceiver(ServiceMain service) {
        this.service = service;
    }


    public void unregister() {
        if (service == null) {
            return;
        }
        // This check must match the one in register, because on N and later this receiver is never
        // registered for broadcasts and the callback is removed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (networkCallback == null) {
                return;
            }
            ConnectivityManager cm =
                    (ConnectivityManager) service.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            cm.unregisterNetworkCallback(networkCallback);
        } else {
            service.getContext().unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service == null) {
            return;
        }
        // EXTRA_NO_CONNECTIVITY is true when there is no network; an absent extra counts as
        // connected.
        service.onConnectivityChanged(
                !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));

    }

    public void register() {
        if (service == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm =
                    (ConnectivityManager) service.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            // A new callback is made on each register call, and the field keeps it so that
            // unregister passes the same object.
            networkCallback = new DefaultNetworkCallback();
            cm.registerDefaultNetworkCallback(networkCallback);
        } else {
            // Pre-N path: the broadcast arrives in onReceive, which reads the no-connectivity
            // extra.
            final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            service.getContext().registerReceiver(this, intentFilter);
        }
    }


    /**
     * Reports true from onAvailable and false from onLost.
     */
    class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            if (service == null) {
                return;
            }
            service.onConnectivityChanged(true);
        }

        @Override
        public void onLost(Network network) {
            if (service == null) {
                return;
            }
            service.onConnectivityChanged(false);
        }

    }
}
