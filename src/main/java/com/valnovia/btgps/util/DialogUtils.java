/*
 * Two stateless static helpers: one closes a dialog only when it is on screen, the other scales dp
 * to pixels by the display density.
 */
package com.valnovia.btgps.util;

import android.app.Dialog;
import android.content.Context;

/**
 * Helpers shared by the app's dialogs and small views.
 */
public class DialogUtils {

    /**
     * Closes the dialog if it is showing; a null dialog is ignored. Safe from timer threads,
     * because Dialog.dismiss hands the work to the dialog's own thread.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Converts density-independent pixels to pixels for the context's display, e.g. 4 dp gives
     * 8 px at density 2.
     */
    public static int dpToPx(Context context, float dp) {
        // Math.round gives the nearest whole pixel, e.g. 1.5 dp at density 1.5 is 2.25 and gives
        // 2.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
