/*
 * Shows a full-screen pairing guide whose pages come from AlertPagerAdapter. A LicenseHelper with
 * this fragment as its listener is created and started in onCreateView, and the RemoteService it
 * later hands to onServiceConnected is what the adapter is built with. setupPager wires the
 * previous and next buttons, the dots indicator and a page listener that keeps the buttons in step
 * through updateNavButtons and reports each selected page through logPageView. A connection
 * timeout closes the dialog, and onDestroy stops the helper and drops the held references.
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
 * Full-screen pairing wizard. The pager is built only after the LicenseHelper reports a device
 * through onServiceConnected.
 */
public class WinappOpencpnPairDialog extends DialogFragment implements LicenseHelper.LicenseListener{

    private static final Logger logger_;

    static {
        logger_ = ApplicationMain.getLogger();
    }

    private View rootView;
    /**
     * Last RemoteService passed to onServiceConnected; read by the posted setupPager call and
     * cleared in onDestroy.
     */
    private RemoteService gpsDevice;
    private ViewPager viewPager;
    private ImageButton previousButton;
    private ImageButton nextButton;

    /**
     * Created anew in each onCreateView, started there and on every resume, and stopped and
     * cleared in onDestroy.
     */
    private LicenseHelper pairingController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The helper gets this fragment as its listener, so its connect, disconnect and timeout
        // callbacks land in the methods below.
        pairingController = new LicenseHelper(logger_, this, getContext());
        pairingController.start();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dialog_wizard_pair, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // stop() runs before the reference is cleared so the helper is shut down, not only
        // released.
        if (pairingController != null){ pairingController.stop(); pairingController = null; }
        if (gpsDevice != null) gpsDevice = null;
        if (rootView != null) rootView = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // start() is called again on each resume, including the first one right after onCreateView
        // has already started it.
        if (pairingController != null){ pairingController.start(); }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fill the entire dialog
        Dialog dialog = getDialog();
        // getDialog() can be null; when present, its window is stretched to MATCH_PARENT in both
        // directions.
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
        // Only a resumed dialog is closed; dismissAllowingStateLoss avoids the exception a plain
        // dismiss can throw once the state has been saved.
        if (isResumed()) dismissAllowingStateLoss();
    }

    public static void show(FragmentManager manager) {
        if (manager == null) return;
        // Looking up the tag keeps a second call from adding another copy while one is registered.
        WinappOpencpnPairDialog dialog = (WinappOpencpnPairDialog) manager.findFragmentByTag("DialogWizardPairWinappOpencpn");
        if (dialog == null) {
            dialog = new WinappOpencpnPairDialog();
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(dialog, "DialogWizardPairWinappOpencpn");
            ft.commit();
        }
    }

    /**
     * Sets button visibility and the next icon for a page index; it needs setupPager to have
     * assigned both buttons and the adapter. With 3 pages, index 0 hides previous and shows a
     * right chevron, index 1 shows both with a chevron, and index 2 shows both with a door icon. A
     * single-page adapter takes the first branch, so the door icon does not appear there.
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
        // The device is kept in a field, and setupPager is posted to the main thread because it
        // touches views.
        gpsDevice = d;
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                setupPager(rootView, gpsDevice);
            }
        });
    }

    /**
     * Reports the zero-based page index under the event dlg_wiz_wapp_ocpn; pages reached by swipe
     * or by button both arrive here through onPageSelected.
     */
    private void logPageView(int pageNum) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_int_wiz_page", pageNum);
            analytics.logEvent("dlg_wiz_wapp_ocpn", bundle);
        }
    }

    private void setupPager(View view, RemoteService gpsDevice) {
        viewPager = view.findViewById(R.id.view_pager);
        // Once an adapter is set the pager is already built, so a later onServiceConnected returns
        // here instead of adding listeners twice.
        if (viewPager.getAdapter() != null) return;
        viewPager.setAdapter(new AlertPagerAdapter(this, gpsDevice));
        DotsIndicator dotsIndicator = view.findViewById(R.id.dots_indicator);
        dotsIndicator.setViewPager(viewPager);
        previousButton = view.findViewById(R.id.button_prev);
        // Clearing the background leaves only the icon drawable visible.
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
                // On the first page nothing happens; updateNavButtons hides this button there
                // anyway.
                if (viewPager.getCurrentItem() > 0){
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener(){ // button to next page or dismiss
            @Override
            public void onClick(View view) {
                if (viewPager == null) return;
                // Next moves forward until the last index, then dismisses. With 3 pages, a click
                // on index 2 closes the wizard.
                if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                    // show next
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                } else if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                    // dismiss
                    dismiss();
                }
            }
        });
        // onPageSelected fires on each page change, whether from a swipe or from the buttons
        // above, and refreshes both the buttons and the analytics event.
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
        // onPageSelected does not fire for the page shown first, so its buttons and analytics
        // event are set here directly.
        updateNavButtons(viewPager.getCurrentItem());
        logPageView(viewPager.getCurrentItem());
    }



}
