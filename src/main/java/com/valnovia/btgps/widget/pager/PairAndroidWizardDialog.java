/*
 * Shows a full-screen pairing wizard as a DialogFragment and keeps its Previous and Next arrows
 * and page dots matched to the current page. show adds at most one instance under a fixed tag.
 * onCreateView starts a LicenseHelper with this fragment as its listener and inflates the layout.
 * When onServiceConnected receives a RemoteService, the pager is built on the UI thread. From then
 * on, each page selection refreshes the arrows through updateButtons and records the page index as
 * an analytics event. Next on the final page closes the dialog, and a connect timeout also closes
 * it, but only while the fragment is resumed.
 */
package com.valnovia.btgps.widget.pager;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.LicenseHelper;
import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.util.Logger;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

/**
 * Full-screen paging wizard. The pager is built only after onServiceConnected hands over a
 * RemoteService. Until then the inflated layout has no adapter and the arrow buttons are unset.
 */
public class PairAndroidWizardDialog extends androidx.fragment.app.DialogFragment implements LicenseHelper.LicenseListener {
    /**
     * Shared application logger, handed to the LicenseHelper created in onCreateView.
     */
    private static final Logger logger = ApplicationMain.getLogger();

    /**
     * Created and started in onCreateView, started again in onResume, and stopped and cleared in
     * onDestroy.
     */
    private LicenseHelper session;


    /**
     * Set in onCreateView and cleared in onDestroy. setupPager looks up the pager, dots and arrows
     * in it, and updateButtons takes its context to build icon drawables.
     */
    private View rootView;
    /**
     * The pager and both arrow fields stay null until setupPager runs. updateButtons dereferences
     * all three, so it must not be called earlier.
     */
    private ViewPager pager;
    /**
     * Most recent RemoteService passed to onServiceConnected; dropped in onDestroy.
     */
    private RemoteService service;
    private ImageButton prevButton;
    private ImageButton nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This fragment is passed in as the LicenseListener whose callbacks are the three
        // onService methods below.
        session = new LicenseHelper(logger, this, getContext());
        session.start();
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_dialog_pagerview, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The helper is stopped and dropped before super.onDestroy runs; the null check covers a
        // fragment whose view was never created.
        if (session != null) {
            session.stop();
            session = null;
        }
        if (service != null) service = null;
        if (rootView != null) rootView = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume this is a second start call after the one in onCreateView. Every
        // later resume calls start again.
        if (session != null) session.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and then the size is left
        // alone. Otherwise, after super.onStart, the window is stretched to fill the screen in
        // both directions.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            //noinspection ConstantConditions
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * A disconnect leaves the pager, its adapter and the stored service as they are.
     */
    @Override
    public void onServiceDisconnected() {
        // do nothing
    }

    @Override
    public void onServiceConnectTimeout() {
        // When the fragment is paused or stopped the timeout is ignored and the dialog stays up.
        // The allowing-state-loss variant does not throw if state has already been saved.
        if (isResumed()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * A null manager makes this a no-op.
     */
    public static void show(androidx.fragment.app.FragmentManager fm) {
        if (fm == null) return;

        // If a fragment is already registered under this tag, no second instance is added, so
        // repeated calls leave one wizard.
        if (fm.findFragmentByTag("DialogWizardPairAndroid") == null) {
            PairAndroidWizardDialog dialog = new PairAndroidWizardDialog();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dialog, "DialogWizardPairAndroid");
            ft.commit();
        }
    }

    /**
     * This needs setupPager to have run, because it reads both buttons and the adapter count. With
     * 6 pages, page 0 hides Previous, pages 1 to 4 show both arrows, and page 5 swaps Next for
     * the door icon. A single page counts as first, so it keeps the chevron.
     */
    private void updateButtons(int position) {
        if (position == 0) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            // Next's icon is rebuilt on every call, so moving back from the last page replaces the
            // door icon with the chevron again.
            nextButton.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(rootView.getContext())
                    .icon(FontAwesome.Icon.faw_chevron_right)
                    .color(Color.BLACK)
                    .sizeDp(24));
        } else if (position < pager.getAdapter().getCount() - 1) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(rootView.getContext())
                    .icon(FontAwesome.Icon.faw_chevron_right)
                    .color(Color.BLACK)
                    .sizeDp(24));
        } else {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(rootView.getContext())
                    .icon(FontAwesome.Icon.faw_door_open)
                    .color(Color.BLACK)
                    .sizeDp(24));
        }
    }

    @Override
    public void onServiceConnected(RemoteService rs) {
        this.service = rs;
        // View work is posted to the UI thread. The runnable also needs rootView, which
        // onCreateView must have set by the time it runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the service field when the runnable runs, not the argument, so a newer
                // onServiceConnected that has already run supplies its service instead.
                setupPager(rootView, service);
            }
        });
    }

    private void logPage(int page) {
        // The page index goes under a fixed int key; for example, selecting the third page logs 2.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_int_wiz_page", page);
            firebaseAnalytics.logEvent("dlg_wiz_android", bundle);
        }
    }

    private void setupPager(View rootView, RemoteService rs) {
        pager = rootView.findViewById(R.id.pager);
        // A later onServiceConnected finds the adapter already set and returns. Listeners are not
        // wired twice, and the first RemoteService is kept.
        if (pager.getAdapter() != null) return; //already initialized?
        // The count this adapter reports drives both updateButtons and the Next listener.
        PagerAdapter pagerAdapter = new WizardPagerAdapter(rs);
        pager.setAdapter(pagerAdapter);
        DotsIndicator dotsIndicator = rootView.findViewById(R.id.dotsIndicator);
        // Bound after setAdapter, so the indicator is given a pager that already has its pages.
        dotsIndicator.setViewPager(pager);

        prevButton = rootView.findViewById(R.id.buttonPagePrev);
        // Clearing the backgrounds leaves only the icon drawn on each button.
        prevButton.setBackground(null);
        nextButton = rootView.findViewById(R.id.buttonPageNext);
        nextButton.setBackground(null);
        // Previous always shows the left chevron; only Next's icon changes with the page.
        prevButton.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(rootView.getContext())
                .icon(FontAwesome.Icon.faw_chevron_left)
                .color(Color.BLACK)
                .sizeDp(24));
        prevButton.setOnClickListener(new View.OnClickListener() { //button prev
                    @Override
                    public void onClick(View v) {
                        if (pager != null) {
                            // A tap on page 0 is ignored, although updateButtons hides the button
                            // there anyway.
                            if (pager.getCurrentItem() > 0) pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                        }
                    }
                }
        );
        nextButton.setOnClickListener(new View.OnClickListener() { //button next
            @Override
            public void onClick(View v) {
                if (pager != null) {
                    // The count is read on each tap. With 6 pages, taps on pages 0 to 4 advance
                    // one page with animation and a tap on page 5 dismisses. With an empty adapter
                    // the last index is -1, so neither branch matches and the tap does nothing.
                    if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    else if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
                        PairAndroidWizardDialog.this.dismiss();
                    }
                }
            }
        });
        pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            // Every selection, whether from a swipe or an arrow, refreshes the arrows and logs the
            // new index.
            @Override
            public void onPageSelected(int position) { updateButtons(position); logPage(position);}

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        // true reverses the drawing order, so lower-index pages are drawn above later ones while
        // DepthPageTransformer animates them.
        pager.setPageTransformer(true, new DepthPageTransformer());

        // The listener was added after setAdapter, so it does not report the starting page. These
        // two calls set the arrows for that page and log it once.
        updateButtons(pager.getCurrentItem());
        logPage(pager.getCurrentItem());
    }

}
