/*
 * Binds ServiceMain with BIND_AUTO_CREATE, hands the listener a RemoteService wrapped around the
 * binder, and unbinds on stop(). A timer on the main looper reports a timeout if no connection
 * arrives within ten seconds, and connecting cancels it. The timeout path unbinds before
 * notifying, so the listener may call start() again.
 */
package com.valnovia.btgps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.util.Logger;

/**
 * Connects a screen to ServiceMain: start() binds the service and hands its RemoteService to the
 * listener, stop() unbinds. A bind that does not connect in time is reported as a timeout.
 */
public class LicenseHelper {

    public interface LicenseListener {
        void onServiceConnected(RemoteService service);

        void onServiceDisconnected();

        void onServiceConnectTimeout();
    }

    static final long CONNECT_TIMEOUT_MS = 10000;
    private static final String TAG = "LicenseHelper";

    private final Logger logger;
    private final LicenseListener listener;
    private final Context context;
    /**
     * Uses the main looper, so the timeout runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean bound;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // 4 is Log.INFO.
            logger.log(TAG, 4, "connect timeout");
            stop();
            listener.onServiceConnectTimeout();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            handler.removeCallbacks(timeout);
            listener.onServiceConnected(RemoteService.Stub.asInterface(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound is left true because the binding itself is still in place.
            listener.onServiceDisconnected();
        }
    };

    public LicenseHelper(Logger logger, LicenseListener listener, Context context) {
        this.logger = logger;
        this.listener = listener;
        // The application context keeps the binding independent of any one screen's lifetime.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Binds the service; a call while bound does nothing. */
    public synchronized void start() {
        if (bound) return;
        // bound takes bindService's answer; on false, a later start() tries again.
        bound = context.bindService(new Intent(context, ServiceMain.class), connection, Context.BIND_AUTO_CREATE);
        handler.postDelayed(timeout, CONNECT_TIMEOUT_MS);
    }

    public synchronized void stop() {
        // The timer is cancelled even when nothing is bound.
        handler.removeCallbacks(timeout);
        if (!bound) return;
        bound = false;
        context.unbindService(connection);
    }
}
