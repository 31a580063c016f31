/*
 * Drives a tip banner: a fixed title and subtitle over a text line that cycles through three tips.
 * Each tip fades in over 100 ms, holds for displayDelayMs, fades out over 200 ms, and then the
 * next tip starts from the fade-out callback. checkLicense reads the service's info bundle and
 * hides the banner when the premium or patron flag is set. A failed read is retried on a Timer
 * thread, which is why setVisible posts its change to the view.
 */
package com.valnovia.btgps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valnovia.btgps.util.Logger;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class RotatingTipBanner {


    private static final Logger logger = ApplicationMain.getLogger();

    //logger
    final String tag = RotatingTipBanner.class.getName();
    /**
     * Created on the first failure and reused for every later retry.
     */
    Timer retryTimer = null;

    private View rootView;
    private Context context;

    private TextView titleView;
    private TextView subtitleView;
    private TextView rotatingView;

    /**
     * The hold time in ms between the end of the fade-in and the start of the fade-out.
     */
    private int displayDelayMs = 5000;
    private int tipIndex = 0;
    private View.OnClickListener clickListener;
    private LinkedList<String> tips = new LinkedList<>();


    /**
     * Try and retrieve licensing state via the service.  If for some reason this fails,
     * reschedule for in a little bit
     */
    public void checkLicense(final RemoteService service) {
        if (service == null) {
            logger.log(tag, Log.DEBUG, "service NULL");
            return;
        }
        try {
            Bundle licensingStateBundle = service.getInfo();
            // A null bundle is turned into a RemoteException so it follows the same retry path as
            // a failed call.
            if (licensingStateBundle == null) throw new RemoteException("licensingStateBundle NULL");

            // Either flag set hides the banner. With neither set, visibility is left unchanged; it
            // is never set to visible here.
            boolean vis = false;
            vis |= licensingStateBundle.getBoolean("key_prem", false);
            vis |= licensingStateBundle.getBoolean("key_patron", false);
            // hide the banner for premium or patron users
            if (vis) setVisible(false);
            return;
        } catch (RemoteException re) {
            //need to try again later
            if (retryTimer == null) retryTimer = new Timer();

            // Each failure schedules a single new attempt 1.5 s later. That attempt calls
            // checkLicense again, which schedules another on failure, so retries continue until a
            // bundle is returned.
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //check service is not null
                    if (service == null) {
                        //no possibility of recovery
                        logger.log(tag, Log.DEBUG, "Service NULL");
                        return;
                    }
                    checkLicense(service); //retry till no exception thrown
                }
            }, 1500);

            logger.log(tag, Log.DEBUG, re);
            re.printStackTrace();
        }
    }

    /**
     * With a null view, every field except the tip list stays null and bindViews is skipped;
     * setVisible then returns early.
     */
    public RotatingTipBanner(View theView) {
        if (theView == null) {
            logger.log(tag, Log.VERBOSE, "view NULL");
            return;
        }
        rootView = theView;
        context = theView.getContext();
        tips.clear();
        tips.add(context.getString(2131558441));
        tips.add(context.getString(2131558442));
        tips.add(context.getString(2131558443));
        // Binding also starts the tip rotation at once.
        bindViews();
    }

    private void bindViews() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null)
                    clickListener.onClick(view);
            }
        });
        titleView = rootView.findViewById(2131231206);
        subtitleView = rootView.findViewById(2131231207);
        rotatingView = rootView.findViewById(2131231208);

        titleView.setText(context.getString(2131558444));
        subtitleView.setText(context.getString(2131558445));

        showNextTip();
    }

    /**
     * The index advances after the animation starts and wraps, giving 0, 1, 2, 0. The next call
     * comes from an animation callback, not from direct recursion.
     */
    private void showNextTip() {
        animateText(rotatingView, tips.get(tipIndex), new Runnable() {
            @Override
            public void run() {
                showNextTip();
            }
        });
        tipIndex++;
        if (tipIndex >= tips.size()) tipIndex = 0;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Posting runs the change on the view's thread, which matters when a retry of checkLicense
     * runs on the Timer thread.
     */
    public void setVisible(final boolean visible) {
        if (rootView == null) return;
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    rootView.setVisibility(View.VISIBLE);
                } else {
                    rootView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void animateText(final TextView target, String newText, final Runnable onComplete) {
        if (target == null) return;
        target.setText(newText);
        // The new text is set before the fade-in. From the second tip onward, alpha starts at 0
        // because of the previous fade-out.
        target.animate()
                .setStartDelay(0)
                .alpha(1.0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (target == null) return;

                        // The start delay keeps each tip fully visible for displayDelayMs (5 s by
                        // default) before it fades.
                        target.animate()
                                .setStartDelay(displayDelayMs)
                                .alpha(0.0f)
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        if (onComplete != null) {
                                            onComplete.run();
                                        }
                                    }
                                });
                    }
                });
    }

}
