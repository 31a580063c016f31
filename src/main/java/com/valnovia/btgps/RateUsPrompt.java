/*
 * Runs on the UI thread and shows the local rating dialog to premium or patron users until a
 * seen-timestamp is stored. It reads the license bundle from the service. If either flag is set
 * and the stamp is 0, it replaces any RatingDialog held in the activity with a new one wired to
 * RateUsPromptListener. Otherwise it only logs the stored rating and stamp.
 */
package com.valnovia.btgps;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.valnovia.btgps.widget.RatingDialog;

class RateUsPrompt implements Runnable {

    final MainActivity activity;
    final RemoteService service;

    RateUsPrompt(final MainActivity activity, final RemoteService service) {
        this.activity = activity;
        this.service = service;
    }

    @Override
    public void run() {
        if (service == null) {
            activity.LOG.log(activity.TAG, Log.DEBUG, "service NULL");
            return;
        }
        // check if user has paid
        try {
            final Bundle licenseDetails = service.getInfo();
            if (licenseDetails == null) {
                // A null bundle goes to the same catch as a service failure, so it is printed and
                // no dialog appears.
                throw new RemoteException("licensingStateBundle NULL");
            }
            // Check for prem
            boolean prem = false;
            // Either flag is enough for the prompt.
            prem |= licenseDetails.getBoolean("key_prem", false);
            prem |= licenseDetails.getBoolean("key_patron", false);
            if (prem) {
                // check if dialog has been seen
                long dlgSeenStamp = service.getLong("prefs_ts_seen_dlg_rateuslocal", 0);
                if (dlgSeenStamp == 0) {
                    // Licensing events can rerun this, so the old dialog is dismissed first and
                    // the activity holds at most one.
                    if (activity.localRateDialog != null) {
                        activity.localRateDialog.dismiss();
                        activity.localRateDialog = null;
                    }
                    activity.localRateDialog = new RatingDialog(activity, new RateUsPromptListener(this)).build();
                    if (!activity.localRateDialog.isShowing()) {
                        activity.localRateDialog.show();
                    }
                } else {
                    // -1 marks, in the log, that no rating was stored.
                    float rating = -1;
                    if (service != null) {
                        rating = service.getFloat("prefs_dlg_rateuslocal_value", -1);
                        activity.LOG.log(activity.TAG, Log.INFO, "DialogRateUsLocal rating " + rating);
                    }
                    activity.LOG.log(activity.TAG, Log.WARN, "DialogRateUsLocal seen " + dlgSeenStamp);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
