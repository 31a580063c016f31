/*
 * Shows a waiting dialog with a Wi-Fi icon, which closes itself 30 seconds after the latest show
 * call. The dialog is built on the first show with a non-null context and then reused. Each show
 * starts a new Timer whose task dismisses the dialog, and the dismiss listener cancels and clears
 * that timer, so closing early stops the pending task.
 */
package com.valnovia.btgps.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.valnovia.btgps.R;
import com.valnovia.btgps.util.DialogUtils;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.Timer;
import java.util.TimerTask;

public class WifiWaitDialog {

    private Dialog dialog;
    /**
     * Volatile so that writes from show and from the dismiss listener are seen across threads;
     * null when no dismissal is pending.
     */
    private volatile Timer timer;

    /**
     * Leaves dialog null for a null context, so show neither displays anything nor starts a timer.
     */
    private void createDialog(Context context) {
        if (context == null)
            return;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(2131427396, null);
        ImageView iconView = v.findViewById(R.id.dialog_wifi_wait_icon);
        // wifi icon
        com.mikepenz.iconics.IconicsDrawable iconDrawable = new com.mikepenz.iconics.IconicsDrawable(context);
        iconDrawable.icon(FontAwesome.Icon.faw_wifi);
        // The icon is 24 dp, tinted with a color resource read through Context.getColor.
        iconDrawable.color(context.getColor(2131034166));
        iconDrawable.sizeDp(24);
        iconView.setImageDrawable(iconDrawable);

        // create dialog
        dialog = new Dialog(context, com.google.android.material.R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });
        dialog.setContentView(v);
    }

    public void show(Context context) {
        if (dialog == null) {
            createDialog(context);
        }
        if (dialog != null)
            dialog.show();

        // Every show call replaces the pending dismissal with one 30000 ms (30 * 1000) later; with
        // no dialog there is nothing to dismiss.
        if (timer != null)
            timer.cancel();
        if (dialog == null)
            return;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked on the timer's thread before dismissing; once built, the field is never
                // set back to null.
                if (dialog == null)
                    return;
                DialogUtils.dismissDialog(dialog);

            }
        }, 30 * 1000); // 30 seconds
    }

}
