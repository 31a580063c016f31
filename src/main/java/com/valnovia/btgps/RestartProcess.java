/*
 * Shows the restartwait layout and then immediately kills the app's own process.
 */
package com.valnovia.btgps;

import android.app.Activity;
import android.os.Bundle;

public class RestartProcess extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restartwait);

		android.os.Process.killProcess(android.os.Process.myPid());

	}

}
