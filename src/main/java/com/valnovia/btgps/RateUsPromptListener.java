/*
 * Handles the local rating dialog's outcomes and records them through the prompt's service.
 * onLater stores the seen-timestamp and opens a support email. onRated stores the timestamp and
 * the rating, then sets an analytics user property. onDismiss records nothing, so the dialog can
 * come back on a later check.
 */
package com.valnovia.btgps;

import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnovia.btgps.util.SupportMailer;
import com.valnovia.btgps.widget.RatingDialog;

class RateUsPromptListener implements RatingDialog.RatingListener {

    final RateUsPrompt prompt;

    RateUsPromptListener(RateUsPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onLater() {
        if (prompt.service == null) {
            prompt.activity.LOG.log(prompt.activity.TAG, Log.DEBUG, "service NULL");
            return;
        }
        // record when the dialog was seen
        try {
            prompt.service.putLong("prefs_ts_seen_dlg_rateuslocal", System.currentTimeMillis());
            // applyEnabled(true) follows the writes, as it does elsewhere, to commit them.
            prompt.service.applyEnabled(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // send feedback
        prompt.activity.LOG.log(prompt.activity.TAG, Log.DEBUG, "Starting feedback email...");
        // The email is started even if storing the timestamp failed.
        SupportMailer.sendSupportEmail(prompt.activity, prompt.service);
    }

    @Override
    public void onRated(float rating) {
        prompt.activity.LOG.log(prompt.activity.TAG, Log.INFO, "DialogRateUsLocal rating " + rating);
        if (prompt.service == null) {
            prompt.activity.LOG.log(prompt.activity.TAG, Log.DEBUG, "service NULL");
            return;
        }
        // record when the dialog was seen and the rating given
        try {
            prompt.service.putLong("prefs_ts_seen_dlg_rateuslocal", System.currentTimeMillis());
            // maybeShowGpRateDialog later compares this value with 3. For example, 4.0 qualifies
            // once more than 9 runs are counted.
            prompt.service.putFloat("prefs_dlg_rateuslocal_value", rating);
            prompt.service.applyEnabled(true);
        } catch (RemoteException e) {
            e.printStackTrace();
            prompt.activity.LOG.log(prompt.activity.TAG, Log.DEBUG, e);
        }

        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(prompt.activity);
        if (fba != null)
            fba.setUserProperty("key_flt_user_rate_local", Float.toString(rating));
    }
}
