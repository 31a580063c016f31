/*
 * Presents a full-screen pairing wizard in a DialogFragment and ties its arrow buttons, dots
 * indicator and analytics to the pager position. show adds one instance under a fixed tag, and
 * onCreateView starts a LicenseHelper that gets this fragment as listener. The view is inflated
 * without an adapter. Once onServiceConnected supplies a RemoteService, setupPager, run on the UI
 * thread, builds an ErrorPagerAdapter and wires the arrows and the page listener. Page selections
 * update the arrows and log an event, Next on the final page dismisses, and a connect timeout
 * dismisses only if the fragment is resumed.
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
 * Full-screen paging wizard. It has no adapter and no button wiring until onServiceConnected delivers
 * a RemoteService and setupPager runs.
 */
public class PairLinuxWizardDialog extends androidx.fragment.app.DialogFragment implements LicenseHelper.LicenseListener {
    /**
     * Application-wide logger passed to each LicenseHelper this dialog creates.
     */
    private static final Logger logger = ApplicationMain.getLogger();

    /**
     * Lives from onCreateView to onDestroy and is started again on each onResume.
     */
    private LicenseHelper session;

    /**
     * Holds the inflated layout. setupPager searches it, updateButtons borrows its context for
     * drawables, and onDestroy clears it.
     */
    private View rootView;
    /**
     * Null until setupPager runs, like both arrow fields. updateButtons and the click listeners
     * rely on all three being set.
     */
    private ViewPager pager;
    /**
     * Replaced by each onServiceConnected and cleared in onDestroy.
     */
    private RemoteService service;
    private ImageButton prevButton;
    private ImageButton nextButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This fragment is the LicenseListener handed over; its callbacks are the onService
        // methods further down.
        session = new LicenseHelper(logger, this, getContext());
        session.start();
        // Not attached to the container; the fragment framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_dialog_pagerview, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stopped before super.onDestroy; skipped if onCreateView never ran and the helper was
        // never created.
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
        // Each resume calls start again, including the first, which follows the start already made
        // in onCreateView.
        if (session != null) session.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null dialog, meaning the fragment is not shown as a dialog, skips the resize.
        // Otherwise the window is set to match the parent in width and height after super.onStart.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            //noinspection ConstantConditions
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Nothing is torn down on disconnect; the built pager keeps its adapter.
     */
    @Override
    public void onServiceDisconnected() {
        // do nothing
    }

    @Override
    public void onServiceConnectTimeout() {
        // A timeout that arrives while the fragment is not resumed is ignored. Otherwise
        // dismissAllowingStateLoss closes it without throwing if state was already saved.
        if (isResumed()) {
            dismissAllowingStateLoss();
        }
    }

    public static void show(androidx.fragment.app.FragmentManager fm) {
        // Null manager: nothing is shown.
        if (fm == null) return;

        // The tag lookup keeps repeated calls from stacking a second wizard on one that is already
        // registered.
        if (fm.findFragmentByTag("DialogWizardPairLinux") == null) {
            PairLinuxWizardDialog dialog = new PairLinuxWizardDialog();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dialog, "DialogWizardPairLinux");
            ft.commit();
        }
    }

    /**
     * The buttons and the adapter must already be set by setupPager. For 4 pages, page 0 hides
     * Previous, pages 1 and 2 show both arrows, and page 3 shows the door icon on Next. A lone page
     * is treated as first and keeps the chevron.
     */
    private void updateButtons(int position) {
        if (position == 0) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            // Next gets a fresh chevron here, so coming back from the last page undoes the door
            // icon.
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
        // Pager setup touches views, so it is posted to the UI thread. It uses rootView, which
        // must already be inflated when the runnable runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The service field is read at run time rather than the captured argument.
                setupPager(rootView, service);
            }
        });
    }

    private void logPage(int page) {
        // The page index is stored under a fixed int key; for example, the first page logs 0.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_int_wiz_page", page);
            firebaseAnalytics.logEvent("dlg_wiz_lnx", bundle);
        }
    }

    private void setupPager(View rootView, RemoteService rs) {
        pager = rootView.findViewById(R.id.pager);
        // A second onServiceConnected finds the adapter in place and returns here. Listeners are
        // not added twice, and the adapter keeps the first RemoteService.
        if (pager.getAdapter() != null) return; //already initialized?
        // This adapter takes the fragment and the service. Its page count bounds both arrows and
        // the choice of icon in updateButtons.
        PagerAdapter pagerAdapter = new ErrorPagerAdapter(this, rs);
        pager.setAdapter(pagerAdapter);
        DotsIndicator dotsIndicator = rootView.findViewById(R.id.dotsIndicator);
        // Bound once the adapter is set, so the dots come from a pager that already has its pages.
        dotsIndicator.setViewPager(pager);

        prevButton = rootView.findViewById(R.id.buttonPagePrev);
        // Null backgrounds leave the bare icons on both arrows.
        prevButton.setBackground(null);
        nextButton = rootView.findViewById(R.id.buttonPageNext);
        nextButton.setBackground(null);
        prevButton.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(rootView.getContext())
                .icon(FontAwesome.Icon.faw_chevron_left)
                .color(Color.BLACK)
                .sizeDp(24));
        prevButton.setOnClickListener(new View.OnClickListener() { //button prev
                    @Override
                    public void onClick(View v) {
                        if (pager != null) {
                            // Taps on page 0 do nothing; there is no page before it.
                            if (pager.getCurrentItem() > 0) pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                        }
                    }
                }
        );
        nextButton.setOnClickListener(new View.OnClickListener() { //button next
            @Override
            public void onClick(View v) {
                if (pager != null) {
                    // For 4 pages, taps on pages 0 to 2 step forward with animation and a tap on
                    // page 3 dismisses. An adapter with 0 pages gives -1 as the last index, so
                    // neither branch fires.
                    if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    else if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
                        PairLinuxWizardDialog.this.dismiss();
                    }
                }
            }
        });
        pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) { updateButtons(position); logPage(position); }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        // With reverse drawing order, lower-index pages are drawn on top during the depth
        // animation.
        pager.setPageTransformer(true, new DepthPageTransformer());

        // The page listener was attached after setAdapter and does not fire for the starting page,
        // so it is handled here once.
        updateButtons(pager.getCurrentItem());
        logPage(pager.getCurrentItem());
    }

}
