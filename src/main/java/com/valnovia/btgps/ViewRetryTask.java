/*
 * Timer task that HelpFragment schedules after a failed licence read. On the Timer thread it stops
 * if no service is set; otherwise it posts a ViewRetryRunnable to the stored view.
 */
package com.valnovia.btgps;

import android.util.Log;
import android.view.View;

import java.util.TimerTask;

class ViewRetryTask extends TimerTask {
    final HelpFragment fragment;
    final View view;

    ViewRetryTask(HelpFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void run() {
        if (fragment.licenseService == null) {
            HelpFragment.log.log(fragment.tag, Log.DEBUG, "Service NULL");
            return;
        }
        if (view != null) view.post(new ViewRetryRunnable(this));
    }
}
