/*
 * Runs a full-screen pairing wizard as a DialogFragment, syncing its arrows, dots and analytics
 * with the pager. show puts a single instance under a fixed tag. onCreateView starts a
 * LicenseHelper with this fragment as listener and inflates a layout whose pager has no adapter
 * yet. onServiceConnected posts setupPager to the UI thread, which builds a WarningPagerAdapter
 * from the RemoteService and connects the arrows and page listener. Each selection refreshes the
 * arrows and logs an event, Next on the last page dismisses, and a connect timeout dismisses only
 * while the fragment is resumed.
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
 * Full-screen paging wizard. Everything in the pager waits for onServiceConnected to pass a
 * RemoteService into setupPager.
 */
public class PairWinappWizardDialog extends androidx.fragment.app.DialogFragment implements LicenseHelper.LicenseListener {
    /**
     * Application logger shared with the LicenseHelper.
     */
    private static final Logger logger = ApplicationMain.getLogger();

    /**
     * Started in onCreateView and again in each onResume; stopped and nulled in onDestroy.
     */
    private LicenseHelper session;

    /**
     * Set by onCreateView and nulled in onDestroy. setupPager finds its child views here, and
     * updateButtons uses its context for icons.
     */
    private View rootView;
    /**
     * Stays null until setupPager, as do both arrow fields. updateButtons dereferences them
     * without checks.
     */
    private ViewPager pager;
    /**
     * Overwritten by every onServiceConnected; dropped on destroy.
     */
    private RemoteService service;
    private ImageButton prevButton;
    private ImageButton nextButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing this fragment makes it the LicenseListener whose callbacks are the onService
        // methods below.
        session = new LicenseHelper(logger, this, getContext());
        session.start();
        // attachToRoot is false; the fragment framework attaches the view.
        rootView = inflater.inflate(R.layout.fragment_dialog_pagerview, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The helper is stopped before super.onDestroy, and only if onCreateView created one.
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
        // Starts the helper on every resume, the first time right after the start in onCreateView.
        if (session != null) session.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fragment not shown as a dialog has no dialog and keeps its size. Otherwise the window
        // fills the parent once super.onStart has run.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            //noinspection ConstantConditions
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * The pager and stored service are left untouched on disconnect.
     */
    @Override
    public void onServiceDisconnected() {
        // do nothing
    }

    @Override
    public void onServiceConnectTimeout() {
        // Skipped unless the fragment is resumed; dismissAllowingStateLoss does not throw after
        // state has been saved.
        if (isResumed()) {
            dismissAllowingStateLoss();
        }
    }

    public static void show(androidx.fragment.app.FragmentManager fm) {
        // Null manager means nothing to add to.
        if (fm == null) return;

        // An instance already registered under this tag blocks a new one.
        if (fm.findFragmentByTag("DialogWizardPairWinappGrlevel3") == null) {
            PairWinappWizardDialog dialog = new PairWinappWizardDialog();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dialog, "DialogWizardPairWinappGrlevel3");
            ft.commit();
        }
    }

    /**
     * Requires setupPager to have set the pager and arrows. With 3 pages, page 0 hides Previous,
     * page 1 shows both chevrons, and page 2 puts the door icon on Next. Position 0 is checked
     * first, so a single-page wizard keeps the chevron.
     */
    private void updateButtons(int position) {
        if (position == 0) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            // Next's icon is rebuilt on each call, so leaving the last page brings the chevron
            // back.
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
        // Posted to the UI thread because setupPager changes views. rootView must be inflated by
        // the time the runnable runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the service field at run time, not the argument captured at the call.
                setupPager(rootView, service);
            }
        });
    }

    private void logPage(int page) {
        // The page index is logged under a fixed int key; for example, the second page logs 1.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_int_wiz_page", page);
            firebaseAnalytics.logEvent("dlg_wiz_wapp_grl3", bundle);
        }
    }

    private void setupPager(View rootView, RemoteService rs) {
        pager = rootView.findViewById(R.id.pager);
        // A repeat onServiceConnected returns here, so listeners stay single and the adapter keeps
        // the first service.
        if (pager.getAdapter() != null) return; //already initialized?
        // The page count of this adapter bounds both arrows and the icon choice.
        PagerAdapter pagerAdapter = new WarningPagerAdapter(this, rs);
        pager.setAdapter(pagerAdapter);
        DotsIndicator dotsIndicator = rootView.findViewById(R.id.dotsIndicator);
        // Bound after setAdapter so the indicator has pages to show.
        dotsIndicator.setViewPager(pager);

        prevButton = rootView.findViewById(R.id.buttonPagePrev);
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
                            // A tap on page 0 is ignored.
                            if (pager.getCurrentItem() > 0) pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                        }
                    }
                }
        );
        nextButton.setOnClickListener(new View.OnClickListener() { //button next
            @Override
            public void onClick(View v) {
                if (pager != null) {
                    // With 3 pages, taps on pages 0 and 1 advance and a tap on page 2 dismisses.
                    // With 0 pages the last index is -1 and the tap does nothing.
                    if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    else if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
                        PairWinappWizardDialog.this.dismiss();
                    }
                }
            }
        });
        pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            // Called for swipes and arrow taps, keeping the icons and the logged page current.
            @Override
            public void onPageSelected(int position) { updateButtons(position); logPage(position); }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        // true reverses the drawing order, so earlier pages are drawn over later ones while the
        // transformer animates.
        pager.setPageTransformer(true, new DepthPageTransformer());

        // The starting page gets no onPageSelected, since the listener came after setAdapter, so
        // the arrows and log are set here.
        updateButtons(pager.getCurrentItem());
        logPage(pager.getCurrentItem());
    }

}
