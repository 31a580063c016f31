/*
 * Shows a full-screen Windows 7 pairing guide whose pages come from SimpleWizardPagerAdapter.
 * onCreateView creates and starts a LicenseHelper that calls back into this fragment, and it
 * inflates the shared wizard layout. The RemoteService passed later to onServiceConnected feeds
 * setupPager, which builds the adapter and wires the previous and next buttons, the dots indicator
 * and a page listener. That listener keeps the buttons current through updateNavButtons and logs
 * each page through logPageView. A connection timeout closes the dialog, and onDestroy stops the
 * helper and releases the held views and device.
 */
package com.valnovia.btgps.widget.pager;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.LicenseHelper;
import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.util.Logger;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

/**
 * Full-screen Windows 7 pairing wizard. Its pager is set up only once the LicenseHelper delivers a
 * device through onServiceConnected.
 */
public class Windows7PairDialog extends DialogFragment implements LicenseHelper.LicenseListener{

    private static final Logger logger_;

    static {
        logger_ = ApplicationMain.getLogger();
    }

    private View rootView;
    /**
     * Holds the device from onServiceConnected until setupPager uses it; cleared in onDestroy.
     */
    private RemoteService gpsDevice;
    private ViewPager viewPager;
    private ImageButton previousButton;
    private ImageButton nextButton;

    /**
     * Built and started in onCreateView, started again on each resume, and stopped and cleared in
     * onDestroy.
     */
    private LicenseHelper pairingController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This fragment is the helper's listener, so its connect, disconnect and timeout callbacks
        // arrive at the methods below.
        pairingController = new LicenseHelper(logger_, this, getContext());
        pairingController.start();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dialog_wizard_pair, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stopping before clearing the field shuts the helper down rather than only releasing the
        // reference.
        if (pairingController != null){ pairingController.stop(); pairingController = null; }
        if (gpsDevice != null) gpsDevice = null;
        if (rootView != null) rootView = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so on first display start() is called twice: once in onCreateView
        // and once here.
        if (pairingController != null){ pairingController.start(); }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fill the entire dialog
        Dialog dialog = getDialog();
        // Does nothing if getDialog() is null; otherwise the window is sized to fill the screen.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onServiceConnectTimeout(){
        // Dismisses only while resumed; dismissAllowingStateLoss avoids the exception a plain
        // dismiss can throw once state is saved.
        if (isResumed()) dismissAllowingStateLoss();
    }

    public static void show(FragmentManager manager) {
        if (manager == null) return;
        // A fragment already under this tag is left in place, so no duplicate is added.
        Windows7PairDialog dialog = (Windows7PairDialog) manager.findFragmentByTag("DialogWizardPairWindows7");
        if (dialog == null) {
            dialog = new Windows7PairDialog();
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(dialog, "DialogWizardPairWindows7");
            ft.commit();
        }
    }

    /**
     * Picks button visibility and the next icon from the page index and needs setupPager to have
     * set both buttons and the adapter. For 5 pages, index 0 hides previous with a right chevron,
     * indexes 1 to 3 show both with a chevron, and index 4 shows both with a door icon.
     */
    private void updateNavButtons(int position){
        if (position == 0) { // show next
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setImageDrawable(
                    new IconicsDrawable(rootView.getContext())
                            .icon(FontAwesome.Icon.faw_chevron_right)
                            .color(Color.BLACK)
                            .sizeDp(24));
        } else if (position < viewPager.getAdapter().getCount() - 1) { // show next and previous
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setImageDrawable(
                    new IconicsDrawable(rootView.getContext())
                            .icon(FontAwesome.Icon.faw_chevron_right)
                            .color(Color.BLACK)
                            .sizeDp(24));
        } else { // show exit
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setImageDrawable(
                    new IconicsDrawable(rootView.getContext())
                            .icon(FontAwesome.Icon.faw_door_open)
                            .color(Color.BLACK)
                            .sizeDp(24));
        }
    }

    @Override
    public void onServiceConnected(RemoteService d) {
        // Saves the device and posts setupPager to the main thread because it changes views.
        gpsDevice = d;
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                setupPager(rootView, gpsDevice);
            }
        });
    }

    /**
     * Logs the zero-based page index as key_int_wiz_page under the event dlg_wiz_w7.
     */
    private void logPageView(int pageNum) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_int_wiz_page", pageNum);
            analytics.logEvent("dlg_wiz_w7", bundle);
        }
    }

    private void setupPager(View view, RemoteService gpsDevice) {
        viewPager = view.findViewById(R.id.view_pager);
        // A pager that already has an adapter was built by an earlier connect, so this returns
        // before listeners are added a second time.
        if (viewPager.getAdapter() != null) return;
        viewPager.setAdapter(new SimpleWizardPagerAdapter(this, gpsDevice));
        DotsIndicator dotsIndicator = view.findViewById(R.id.dots_indicator);
        dotsIndicator.setViewPager(viewPager);
        previousButton = view.findViewById(R.id.button_prev);
        // Removing the background leaves only the icon drawable showing.
        previousButton.setBackground(null);
        nextButton = view.findViewById(R.id.button_next);
        nextButton.setBackground(null);

        previousButton.setImageDrawable(
                new IconicsDrawable(view.getContext())
                        .icon(FontAwesome.Icon.faw_chevron_left)
                        .color(Color.BLACK)
                        .sizeDp(24));

        previousButton.setOnClickListener(new View.OnClickListener(){ // button to previous page
            @Override
            public void onClick(View view) {
                if (viewPager == null) return;
                // Index 0 is a no-op; the button is hidden on that page anyway.
                if (viewPager.getCurrentItem() > 0){
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener(){ // button to next page or dismiss
            @Override
            public void onClick(View view) {
                if (viewPager == null) return;
                // Next advances until the last index and dismisses there. With 5 pages, a tap on
                // index 4 closes the wizard.
                if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                    // show next
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                } else if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                    // dismiss
                    dismiss();
                }
            }
        });
        // Every page change, by swipe or by button, reaches onPageSelected and refreshes the
        // buttons and analytics.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) { // change in navbar buttons
                updateNavButtons(position);
                logPageView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Passing true makes ViewPager draw pages from last to first, the reverse of its default
        // order.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // No onPageSelected call happens for the first page shown, so its buttons and analytics
        // event are set here.
        updateNavButtons(viewPager.getCurrentItem());
        logPageView(viewPager.getCurrentItem());
    }



}
