/*
 * Holds one process-wide Logger, built on first request by initialize(), and records the
 * Application in onCreate so that static code can reach both.
 */
package com.valnovia.btgps;

import android.app.Application;
import android.util.Log;

import com.valnovia.btgps.util.Logger;

/**
 * The application object. Holds the logger that the screens share; classes that load before any
 * Context exists reach it through the static members.
 */
public class ApplicationMain extends Application {

    public static final boolean DEBUG = false;

    private static ApplicationMain instance;
    private static Logger logger;

    public static ApplicationMain getInstance() {
        return instance;
    }

    public static synchronized void initialize() {
        // Synchronized so that callers racing on first use create only one Logger; DEBUG is false,
        // so the level is Log.INFO.
        if (logger == null) logger = new Logger(DEBUG ? Log.VERBOSE : Log.INFO);
    }

    public static Logger getLogger() {
        initialize();
        return logger;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initialize();
    }
}
