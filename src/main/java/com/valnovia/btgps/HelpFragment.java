/*
 * Fills the help screen: app name, a version line with licence badges and device id, links to
 * policy dialogs, support mail, unlock-code entry, an optional rate link and an embedded FAQ page.
 * LicenseHelper is started in onResume and stopped in onStop, and EventBus registration follows
 * the same pair. When the helper reports a connected RemoteService, or a BillingEvent arrives
 * while registered, populateViews is posted to the view's UI thread. populateViews reads the
 * premium and patron flags from the service. If that read fails, it schedules a ViewRetryTask on a
 * shared Timer that later calls populateViews again, and onDetach cancels that Timer.
 */
package com.valnovia.btgps;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.SupportMailer;
import com.valnovia.btgps.widget.SecondWebContentDialog;
import com.valnovia.btgps.widget.WebContentDialog;

public class HelpFragment extends BaseFragment implements LicenseHelper.LicenseListener {
    final static Logger log = ApplicationMain.getLogger();
    final String tag = HelpFragment.class.getName();
    /**
     * Set only by onServiceConnected and never cleared here. Each path into populateViews checks
     * it for null first, and the click handlers return early while it is null.
     */
    RemoteService licenseService;
    private LicenseHelper licenseHelper;
    /**
     * Created lazily on the first failed licence read and reused for later retries.
     */
    private Timer retryTimer;
    /**
     * Written by populateViews from the service bundle. If a later read fails, they keep their
     * last read values, which are false before any read succeeds.
     */
    boolean premium = false;
    boolean patron = false;

    @Override
    public String getTitle() {
        return "FragmentHelp";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance with this fragment as listener, so the connect, timeout
        // and disconnect callbacks below come from it.
        licenseHelper = new LicenseHelper(log, this, requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_help, container, false);
    }

    @Override
    public void onDetach() {
        // Pending retries hold this fragment and its views; none is needed once it is detached.
        if (retryTimer != null) retryTimer.cancel();
        // Nulling matters because a cancelled Timer cannot schedule again, so the next failed read
        // in populateViews must create a fresh one.
        retryTimer = null;
        super.onDetach();
    }

    /**
     * EventBus delivers on the posting thread, so the work is posted to the view to run on the UI
     * thread. With no view or no service yet, the event is dropped.
     */
    @Subscribe
    public void onEventLicense(AppEvents.BillingEvent be) {
        final View fv = getView();
        if (fv != null && licenseService != null) {
            // If the fragment is not added when this runs, the runnable re-posts itself after
            // retryDelay on the current view and tries again, so populateViews only runs while
            // added. If the view is gone by then, the attempt ends.
            fv.post(new Runnable() {
                @Override
                public void run() {
                    View nfv = getView();
                    if (!isAdded()) {
                        if (nfv != null) {
                            nfv.postDelayed(this, retryDelay);
                        }
                        return;
                    }
                    populateViews(nfv);
                }
            });
        }
    }

    /**
     * No action; licenseService keeps its last value after a timeout.
     */
    @Override
    public void onServiceConnectTimeout() {
    }

    /**
     * No action; licenseService keeps its last value after a disconnect.
     */
    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered checks keep a repeated resume from registering twice, which EventBus
        // would reject, and keep onStop from unregistering a subscriber that is not registered.
        licenseHelper.start();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        licenseHelper.stop();
        super.onStop();
    }

    @Override
    public void onServiceConnected(RemoteService s) {
        // Stored before posting, so the posted populateViews and the later click handlers find it.
        this.licenseService = s;
        final View fv = getView();
        if (fv != null) {
            fv.post(new Runnable() {
                @Override
                public void run() {
                    View nfv = getView();
                    if (!isAdded()) {
                        if (nfv != null) {
                            nfv.postDelayed(this, retryDelay);
                        }
                        return;
                    }
                    populateViews(nfv);
                }
            });
        }
    }

    void populateViews(final View fv) {
        try {
            Bundle licensingStateBundle = licenseService.getInfo();
            // A null bundle is treated like a remote failure, so both cases take the retry path.
            if (licensingStateBundle == null) throw new RemoteException("licensingStateBundle NULL");
            premium = licensingStateBundle.getBoolean("key_prem", false);
            patron = licensingStateBundle.getBoolean("key_patron", false);
        } catch (RemoteException e) {
            // service not answering yet, try again later
            if (retryTimer == null) retryTimer = new Timer();
            // ViewRetryTask runs on the Timer thread and hands back to the UI thread. One Timer is
            // reused, but every failure schedules another task.
            retryTimer.schedule(new ViewRetryTask(this, fv), 1500);
            // Execution continues after scheduling the retry, so the rest of the screen is filled
            // with the flags as they stood, and the retry fills it again later.
            e.printStackTrace();
        }
        // A failure here is only logged; the version text then ends with the line break and no id.
        String deviceId = null;
        try {
            deviceId = licenseService.getDeviceId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        ApplicationInfo applicationInfo = fv.getContext().getApplicationInfo();
        TextView appName = fv.findViewById(R.id.fhelp_textview_appname);
        // An app label given as literal text has labelRes 0 and is read from nonLocalizedLabel.
        // Otherwise the string resource id is set, so the label follows the locale.
        if (applicationInfo.labelRes == 0) {
            appName.setText(applicationInfo.nonLocalizedLabel.toString());
        } else {
            appName.setText(applicationInfo.labelRes);
        }
        TextView versionName = fv.findViewById(R.id.fhelp_textview_version);
        // With both flags set and a known id, the text is the version, a space, the patron label
        // in upper case, a space, the premium label in upper case, a line break, then the id. With
        // neither flag set, it is the version and the break only.
        StringBuilder sb = new StringBuilder();
        sb.append("3.00.80");
        if (patron) {
            sb.append(" ").append(getString(R.string.patron).toUpperCase());
        }
        if (premium) {
            sb.append(" ").append(getString(R.string.license_premium).toUpperCase());
        }
        // The device id, when known, goes on a second line under the version and badges.
        sb.append("\r\n");
        if (deviceId != null) sb.append(deviceId);
        versionName.setText(sb.toString());
        TextView privacyPolicy = fv.findViewById(R.id.fhelp_textview_privacypolicy);
        // OR-ing the underline flag keeps the view's existing paint flags.
        privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.setVisibility(View.VISIBLE);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is made on each tap, and its own click listener dismisses it.
                final SecondWebContentDialog showDialog = new SecondWebContentDialog();
                showDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showDialog != null) showDialog.dismiss();
                    }
                });
                showDialog.show(v.getContext());
                // Each tap that opens the dialog is logged as an analytics event.
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(v.getContext());
                if (analytics != null) analytics.logEvent("help_privacy_view", null);
            }
        });
        privacyPolicy.setClickable(true);
        TextView licensesPolicy = fv.findViewById(R.id.fhelp_textview_opensrclicenses);
        licensesPolicy.setPaintFlags(licensesPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        licensesPolicy.setVisibility(View.VISIBLE);
        licensesPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WebContentDialog showDialog = new WebContentDialog();
                showDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showDialog != null) showDialog.dismiss();
                    }
                });
                showDialog.show(v.getContext());
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(v.getContext());
                if (analytics != null) analytics.logEvent("help_licenses_view", null);
            }
        });
        licensesPolicy.setClickable(true);
        TextView feedbackButton = fv.findViewById(R.id.fhelp_textview_feedbackbutton);
        feedbackButton.setPaintFlags(feedbackButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while no service is set.
                if (licenseService == null) return;
                SupportMailer.sendSupportEmail(feedbackButton.getContext(), licenseService);
            }
        });
        feedbackButton.setClickable(true);
        TextView registerCodeButton = fv.findViewById(R.id.fhelp_textview_registerbutton);
        registerCodeButton.setPaintFlags(feedbackButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        registerCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (licenseService == null) return;
                // Each tap starts a new BillingResultHandler bound to the tap's context and the
                // service, then logs the start of the unlock-code flow.
                BillingResultHandler brh = new BillingResultHandler(v.getContext(), licenseService);
                brh.start();
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(v.getContext());
                if (analytics != null) analytics.logEvent("help_unlockcode_begin", null);
            }
        });
        // -1 is the result both when the preference is unset and when the read fails, so the rate
        // row is not shown in either case.
        float rateLocalValue = -1.0f;
        try {
            rateLocalValue = licenseService.getFloat("prefs_dlg_rateuslocal_value", -1.0f);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // | binds tighter than &&, so this reads as (premium or patron) and a stored rating of at
        // least 3.0. For example, a patron with 4.0 gets the row, while premium with -1 does not.
        // This code only ever shows the row, so when the condition is false the row keeps its
        // layout or earlier visibility.
        if (premium | patron && rateLocalValue >= 3.0f) {
            LinearLayout rateLayout = fv.findViewById(R.id.fhelp_linearlayout_marketrate);
            rateLayout.setVisibility(View.VISIBLE);
            TextView rateButton = fv.findViewById(R.id.fhelp_textview_marketrate);
            rateButton.setPaintFlags(rateButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_listing_uri))));
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(v.getContext());
                    if (analytics != null) analytics.logEvent("help_marketrate_click", null);
                }
            });
            rateButton.setClickable(true);
        }
        WebView docWeb = fv.findViewById(R.id.fhelp_webview_doc);
        // http and https links are handed to another app through ACTION_VIEW, and returning true
        // stops the WebView from loading them. Links starting with the FAQ email URI start the
        // support mail. Returning false for anything else lets the WebView load it in place.
        docWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // Only links containing the youtube text are logged.
                    if (url.contains("youtube")) {
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(view.getContext());
                        if (analytics != null) analytics.logEvent("help_doc_yt_click", null);
                    }
                    return true;
                }
                if (url != null && url.startsWith(getString(R.string.app_faq_email_uri))) {
                    log.log(tag, Log.DEBUG, "Starting feedback email...");
                    SupportMailer.sendSupportEmail(docWeb.getContext(), licenseService);
                    return true;
                }
                return false;
            }
        });
        // Loads the FAQ every time populateViews runs, so each retry or licence event reloads it.
        docWeb.loadUrl(getString(R.string.app_faq_html_uri));
        // Back steps through the page history first. Returning false once there is no history lets
        // the key go on to the rest of the screen.
        docWeb.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (v instanceof WebView) {
                        WebView wv = (WebView) v;
                        if (wv.canGoBack()) {
                            wv.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }
}
