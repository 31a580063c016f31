/*
 * Asks the user for a star rating and reports it through a RatingListener. show builds the views
 * only when no dialog exists yet, so a dismissed dialog is shown again in its earlier state.
 * Pressing Rate sends the rating and locks the bar and button; after a delay the Rate button gives
 * way to a Later button, which closes the dialog and calls onLater. Every dismissal calls
 * onDismiss.
 */
package com.valnovia.btgps.widget;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.R;
import com.valnovia.btgps.util.DialogUtils;
import com.valnovia.btgps.util.Logger;

public class RatingDialog {


    public final String tag = RatingDialog.class.getName();
    private Logger log = ApplicationMain.getLogger();
    private Dialog dialog;
    /**
     * Kept for the life of the object; every build and show uses this context.
     */
    private final Context context;
    private final RatingListener listener;


    public RatingDialog(Context context, final RatingListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void dismiss() {
        DialogUtils.dismissDialog(dialog);
    }

    /**
     * False before any dialog has been built.
     */
    public boolean isShowing() {
        if (dialog == null)
            return false;
        return dialog.isShowing();
    }

    public RatingDialog show() {
        if (dialog == null)
            createDialog(context);
        if (dialog != null)
            dialog.show();
        return this;
    }

    /**
     * For a non-null context each call builds a new dialog that replaces any existing one, without
     * showing it; returns null for a null context.
     */
    public RatingDialog build() {
        return createDialog(context);
    }

    private RatingDialog createDialog(Context context) {

        if (context == null) {
            log.log(tag, Log.DEBUG, "context NULL");
            return null;
        }
        // gen views
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v_content = inflater.inflate(2131427399, null);
        // title
        ((TextView) v_content.findViewById(R.id.dialog_title_tv)).setText(context.getString(2131558510));

        // rating bar prevent 0 star
        RatingBar ratingBar = v_content.findViewById(R.id.dialog_rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Keeps the rating at one star or more: dragging to 0 sets it back to 1.0, which
                // calls this listener again with 1.0 and stops there.
                if (rating < 1.0f) {
                    ratingBar.setRating(1.0f);
                }
            }
        });


        // bottom button - Rate
        final Button rateButton = v_content.findViewById(R.id.dialog_button_pos);
        rateButton.setText(context.getString(2131558809));
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingBar ratingBar = v_content.findViewById(R.id.dialog_rating_bar);

                Button laterButton = v_content.findViewById(R.id.dialog_button_neg);

                // set up the later button
                laterButton.setText(context.getString(2131558747));
                // Later closes the dialog and then tells the listener.
                laterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        listener.onLater();
                    }
                });

                // send rating result and disable state, then switch views
                listener.onRated(ratingBar.getRating());
                // After onRated, the bar and the Rate button are both disabled, so the same rating
                // cannot be sent twice.
                ratingBar.setEnabled(false);
                rateButton.setEnabled(false);
                rateButton.setText(context.getString(2131558812));

                // The animation changes no property; it only makes onAnimationEnd run after the
                // 1000 ms start delay plus the animator's duration, and that callback swaps the
                // Rate button for the Later button.
                rateButton.animate().setStartDelay(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        rateButton.setVisibility(View.GONE);
                        laterButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).start();
            }
        });

        // The dismiss listener calls onDismiss however the dialog closes, whether through Later,
        // dismiss() or the user cancelling it.
        dialog = new Dialog(context, com.google.android.material.R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });
        dialog.setContentView(v_content);


        return this;
    }

    /**
     * onRated gets the bar's rating as a float, at least 1.0 because of the clamp above.
     */
    public interface RatingListener {
        void onDismiss();

        void onLater();

        void onRated(float value);
    }

}
