/*
 * Shows a success message with a check-circle icon and an OK button. The message closes on OK, or
 * on its own after one minute. show builds a fresh Dialog, arms a one-shot auto-dismiss Timer,
 * then shows the dialog. dismiss stops the timer and drops the dialog. The timer and dialog fields
 * are shared between the UI thread and the timer's thread.
 */
package com.valnovia.btgps.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.mikepenz.iconics.IconicsDrawable;
import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.R;
import com.valnovia.btgps.util.DialogUtils;
import com.valnovia.btgps.util.Logger;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.Timer;
import java.util.TimerTask;

public class SuccessDialog {

    public final String TAG = com.valnovia.btgps.widget.SuccessDialog.class.getName();
    private Dialog dialog;
    private Button okButton;
    /**
     * Null when no auto-dismiss is pending, so show arms a new one only after the last one has
     * fired or been cancelled.
     */
    private Timer timer;
    private Logger log = ApplicationMain.getLogger(); //Logger

    private synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public SuccessDialog show(Context context) {
        buildDialog(context);
        scheduleAutoDismiss();
        if (dialog != null) {
            dialog.show();
        }
        return this;
    }

    public SuccessDialog buildDialog(Context context) {
        // With no context nothing is built, but show still arms the timer and shows any dialog
        // left from an earlier build.
        if (context == null) {
            log.log(TAG, Log.DEBUG, "context NULL");
            return null;
        }
        View inflate = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_success, null);

        ImageView dia_save_icon = inflate.findViewById(R.id.dia_save_icon);
        IconicsDrawable img = new IconicsDrawable(context);
        img.icon(FontAwesome.Icon.faw_check_circle);
        int iconColor = context.getColor(R.color.color_primary_dark);
        img.color(iconColor);
        img.sizeDp(72);
        dia_save_icon.setImageDrawable(img);

        this.okButton = inflate.findViewById(R.id.dia_save_btn_ok);
        // The handler reads the dialog field at click time, so it closes whichever dialog is
        // current then.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogUtils.dismissDialog(dialog);
            }
        });

        // A dialog still shown by an earlier build is closed, so its OK button is not left behind.
        DialogUtils.dismissDialog(dialog);
        dialog = new Dialog(context);
        // The feature must be requested before setContentView or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(inflate);
        return this;
    }

    private void scheduleAutoDismiss() {
        if (timer == null) {
            timer = new Timer();
            // Fires once after 60000 ms on the Timer's own thread, closes the current dialog, then
            // clears the timer so a later show can arm another.
            timer.schedule(new TimerTask() {
                public void run() {
                    DialogUtils.dismissDialog(dialog);
                    cancelTimer();
                }
            }, 60000);
        }
    }

    public void dismiss() {
        // Cancelling first stops a pending task from acting after the dialog is dropped.
        cancelTimer();
        DialogUtils.dismissDialog(dialog);
        dialog = null;
    }
}
