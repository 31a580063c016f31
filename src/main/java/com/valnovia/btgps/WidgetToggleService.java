package com.valnovia.btgps;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class WidgetToggleService extends Service {
	static final Logger logger = new Logger();

	private final IBinder binder = new LocalBinder ();
	private MainServiceBinder mainBinder = null;

	private ServiceConnection connection = new MainConnection();
	private boolean         connected    = false;

	private boolean startRequested = false;

	public WidgetToggleService () {
		logger.log (3);
	}

	@Override
	public IBinder onBind (Intent intent) {
		return (binder);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		logger.trace (5);
		// Every start command binds anew; the widget is only updated once the connection arrives
		// in onServiceConnected.
		bindService (new Intent (this, ServiceShell.class), connection,
		             Context.BIND_AUTO_CREATE);
		Bundle extras = intent.getExtras ();
		if (extras != null) {
			// determine what is needed
			int reqType = extras.getInt ("req_type", 0);
			// Type 1 asks for a toggle; any other value or no extras only refreshes the widget to
			// match the current state.
			if (reqType == 1) startRequested = true;
		}
		return START_NOT_STICKY;
	}

	private void broadcastOn () {
		sendBroadcast (new Intent (this, WidgetToggleProvider.class).setAction ("buttonOn"));
	}

	private void broadcastOff () {
		sendBroadcast (new Intent (this, WidgetToggleProvider.class).setAction ("buttonOff"));
	}

	/**
	 * Called only after binding, so mainBinder is set. The toggle flag is cleared when consumed so
	 * a later refresh does not toggle again, and the binding is released and the service stopped at
	 * the end.
	 */
	private void updateWidget () {
		if (mainBinder.isRunning ()) {
			logger.log (5, "Main Service is ON");
			if (startRequested) {
				// turn service off
				startRequested = false;
				mainBinder.stop ();
				broadcastOff ();
				logger.log (5, "Main Service turning OFF");
			} else {
				// received a request update with service running
				broadcastOn ();
			}
		} else {
			logger.log (5, "Main Service is OFF");
			if (startRequested) {
				// start service
				startRequested = false;
				startService (new Intent (this, ServiceShell.class));
				broadcastOn ();
				logger.log (5, "Main Service turning ON");
			} else {
				// received request update with service not running
				broadcastOff ();
			}
		}
		// no longer need main binding, nor this service
		unbindService (connection);
		stopSelf ();
	}

	public class LocalBinder extends Binder {}

	class MainConnection implements ServiceConnection {
		@Override
		public void onServiceConnected (ComponentName className, IBinder binder) {
			logger.trace (5);
			connected   = true;
			// The binder returned by ServiceShell must be a MainServiceBinder.
			mainBinder = (MainServiceBinder) binder;
			updateWidget ();
		}

		@Override
		public void onServiceDisconnected (ComponentName componentName) {
			logger.trace (5);
			connected = false;
			stopSelf ();
		}
	}
}
