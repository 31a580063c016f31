/*
 * Drives the main activity under Robolectric to check two promotional features: the rotating tip
 * banner with its tap action, and the store rating dialog across repeated starts. Both tests start
 * the activity through HelpFragmentTest's startMain and write service settings through its binder.
 * tearDown must destroy any activity still running and stop that service, so the next test starts
 * from a fresh state. Time is advanced by idling the main looper, not by real sleeps.
 */
package com.valnovia.btgps;

import static com.valnovia.btgps.HelpFragmentTest.binder;
import static com.valnovia.btgps.HelpFragmentTest.idle;
import static com.valnovia.btgps.HelpFragmentTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TipsAndRatingTest {

    /**
     * Kept in a field so tearDown can destroy whatever activity a test leaves running; the rating
     * test destroys each run's activity itself and clears this to null.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        HelpFragmentTest.stopService();
    }

    @Test
    public void bannerRotatesTipsForFreeUserAndTapOpensPurchasePrompt() {
        main = startMain();
        View banner = main.get().findViewById(R.id.layoutAdView);
        TextView tip = banner.findViewById(R.id.tip_banner_text);
        List<String> shown = new ArrayList<>();
        // Samples the tip every 100 ms of looper time, for at most 200 samples (20 s), and stops
        // once four texts are recorded. The expected 1, 2, 3, 1 checks both the order and that
        // rotation wraps back to the first tip.
        for (int i = 0; i < 200 && shown.size() < 4; i++) {
            String now = tip.getText().toString();
            // Records a text only when it differs from the last one recorded, so a tip that stays
            // up across many samples counts once.
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now)) shown.add(now);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        MainActivity a = main.get();
        assertEquals(Arrays.asList(a.getString(R.string.banner_tip_1), a.getString(R.string.banner_tip_2),
                a.getString(R.string.banner_tip_3), a.getString(R.string.banner_tip_1)), shown);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // a free user's tap opens the purchase prompt
        banner.performClick();
        idle();
        // The purchase prompt is recognised by an icon view it contains rather than by its title.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_wifi_wait_icon));
    }

    /**
     * getShownDialogs covers every run in the test, so this count only grows; a rise between two
     * runs marks the run whose start showed the dialog.
     */
    private static int storeRatingDialogs(MainActivity a) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.dialog_title_tv);
            if (title != null && title.getText().toString().equals(a.getString(R.string.rate_store_title))) n++;
        }
        return n;
    }

    @Test
    public void storeRatingDialogShowsOnceAfterTenRunsWithGoodLocalRating() throws Exception {
        List<Integer> shownAt = new ArrayList<>();
        int before = 0;
        // Eleven fresh starts show that the dialog appears on the tenth and does not come back on
        // the eleventh.
        for (int run = 1; run <= 11; run++) {
            main = startMain();
            if (run == 1) {
                // The local rating value is stored through the binder only once, after the first
                // start.
                binder().putFloat("prefs_dlg_rateuslocal_value", 3f);
                binder().applyEnabled(true);
            }
            int now = storeRatingDialogs(main.get());
            if (now > before) shownAt.add(run);
            before = now;
            main.pause().stop().destroy();
            main = null;
        }
        // shownAt holds each run whose start raised the count, so this asserts exactly one
        // showing, on run 10.
        assertEquals(Arrays.asList(10), shownAt);
    }
}
