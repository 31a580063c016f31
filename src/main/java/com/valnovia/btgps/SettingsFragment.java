/*
 * Shows a list of settings widgets in a RecyclerView and adjusts them to the licence state read
 * from a RemoteService. onViewCreated sets up the adapter. When LicenseHelper, started in onResume
 * and stopped in onStop, reports the service, loadItems rebuilds the fixed list on the UI thread
 * and then reads the licence. updateLicenseState counts either premium or patron as unlocked. It
 * passes the result to applyLicenseState, which posts the change onto the list, and it retries on
 * a Timer while the read fails. BillingEvents of type 1 or 2, received while registered on
 * EventBus, trigger the same licence read.
 */
package com.valnovia.btgps;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.widget.AbstractTabItem;
import com.valnovia.btgps.widget.SettingWidgetAppRotationLock;
import com.valnovia.btgps.widget.SettingWidgetCog;
import com.valnovia.btgps.widget.SettingWidgetCommon;
import com.valnovia.btgps.widget.SettingWidgetCompatMode;
import com.valnovia.btgps.widget.SettingWidgetDop;
import com.valnovia.btgps.widget.SettingWidgetHeading;
import com.valnovia.btgps.widget.SettingWidgetLocked;
import com.valnovia.btgps.widget.SettingWidgetNativeMode;
import com.valnovia.btgps.widget.SettingWidgetPressure;
import com.valnovia.btgps.widget.SettingWidgetRate;
import com.valnovia.btgps.widget.SettingWidgetReset;
import com.valnovia.btgps.widget.SettingWidgetRmcMagVar;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsFragment extends BaseFragment implements LicenseHelper.LicenseListener {
    private final static Logger log = ApplicationMain.getLogger();
    final String tag = SettingsFragment.class.getName();
    private RemoteService licenseService;
    private LicenseHelper licenseHelper;
    com.mikepenz.fastadapter.FastAdapter<AbstractTabItem> fastAdapter;
    com.mikepenz.fastadapter.adapters.ItemAdapter<AbstractTabItem> itemAdapter;
    private RecyclerView recyclerView;
    /**
     * Created on the first failed licence read and reused for every later retry.
     */
    private Timer retryTimer;


    public SettingsFragment() {
    }

    /**
     * Posted so the adapter is changed on the UI thread. While the fragment is not added, the
     * runnable re-posts itself after retryDelay. With no view yet, nothing is loaded and only a
     * debug line is logged.
     */
    private void loadItems() {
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
                    // Clearing first makes repeated loads replace the list instead of appending a
                    // second copy.
                    itemAdapter.clear();
                    itemAdapter.add(new SettingWidgetLocked(licenseService, getString(R.string.settings_iconset_extra)));
                    itemAdapter.add(new SettingWidgetRate(licenseService));
                    itemAdapter.add(new SettingWidgetCommon(licenseService));
                    itemAdapter.add(new SettingWidgetCompatMode(licenseService));
                    itemAdapter.add(new SettingWidgetPressure(licenseService));
                    itemAdapter.add(new SettingWidgetHeading(licenseService));
                    itemAdapter.add(new SettingWidgetCog(licenseService));
                    itemAdapter.add(new SettingWidgetDop(licenseService));
                    itemAdapter.add(new SettingWidgetRmcMagVar(licenseService));
                    itemAdapter.add(new SettingWidgetNativeMode(licenseService));
                    itemAdapter.add(new SettingWidgetAppRotationLock(licenseService));
                    itemAdapter.add(new SettingWidgetReset(licenseService, SettingsFragment.this));
                    // Runs on the UI thread here; a failed read does not block it but schedules a
                    // retry.
                    updateLicenseState(licenseService);
                }
            });
        } else {
            log.log(tag, Log.DEBUG, "loadItems - Fragment view NULL");
        }
    }

    public void reloadItems() {
        loadItems();
    }

    @Override
    public String getTitle() {
        return "FragmentSettings";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        licenseHelper = new LicenseHelper(log, this, requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_settings, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Subscribe
    public void onLicensingEvent(AppEvents.BillingEvent be) {
        if (licenseService == null) return;
        if (be == null) return;
        if (be.bundle == null) return;
        if (!be.bundle.containsKey("m_lic_ebundle")) return;
        Bundle eBundle = be.bundle.getBundle("m_lic_ebundle");
        // A missing type reads as -1. The values -1 and 0 are ignored, 1 and 2 re-read the licence
        // state, and any other value falls out of the switch with no effect.
        switch (eBundle.getInt("type", -1)) {
            case -1:
            case 0:
                return;
            case 1:
            case 2:
                updateLicenseState(licenseService);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        licenseHelper.start();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        licenseHelper.stop();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adapters are created for each new view, so a recreated view shows an empty list until
        // loadItems runs.
        itemAdapter = new com.mikepenz.fastadapter.adapters.ItemAdapter<>();
        fastAdapter = com.mikepenz.fastadapter.FastAdapter.with(itemAdapter);
        fastAdapter.withSelectable(true);
        recyclerView = view.findViewById(R.id.frag_settings_recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(fastAdapter);
    }

    @Override
    public void onServiceConnected(RemoteService s) {
        // The service is stored before loadItems, so the posted runnable can hand it to every
        // widget.
        this.licenseService = s;
        loadItems();
    }

    /**
     * Either flag unlocks: key_prem false with key_patron true gives premium true. Returns at once
     * for a null service.
     */
    void updateLicenseState(final RemoteService s) {
        if (s == null) return;
        try {
            Bundle licensingStateBundle = s.getInfo();
            if (licensingStateBundle == null) throw new RemoteException("licensingStateBundle NULL");
            boolean premium = false;
            premium |= licensingStateBundle.getBoolean("key_prem", false);
            premium |= licensingStateBundle.getBoolean("key_patron", false);
            // applyLicenseState posts to the RecyclerView, so this call may come from a non-UI
            // thread, such as the Timer or the EventBus posting thread.
            applyLicenseState(premium);
        } catch (RemoteException e) {
            // service not answering yet, try again later
            if (retryTimer == null) retryTimer = new Timer();
            // Retries after 1500 ms for as long as getInfo fails or returns null, with no limit.
            // One Timer is reused.
            retryTimer.schedule(new TimerTask() {
                // Runs on the Timer thread and calls updateLicenseState again, which schedules
                // another retry if it fails.
                @Override
                public void run() {
                    if (s == null) {
                        log.log(tag, Log.DEBUG, "Service NULL");
                        return;
                    }
                    updateLicenseState(s);
                }
            }, 1500);
            e.printStackTrace();
        }
    }


    /**
     * Returns before posting if the list view is not set up yet, so that licence state is not
     * applied.
     */
    private void applyLicenseState(final boolean premium) {
        if (recyclerView == null) return;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // While the fragment is not added, the runnable re-posts itself after retryDelay
                // until it is.
                if (!isAdded()) {
                    if (recyclerView != null) {
                        recyclerView.postDelayed(this, retryDelay);
                    }
                    return;
                }
                // The change is dropped if the service is gone or the adapter is unset.
                if (licenseService == null) return;
                com.mikepenz.fastadapter.adapters.ModelAdapter iadapter = itemAdapter;
                if (iadapter == null) return;
                List<AbstractTabItem> citems = (List<AbstractTabItem>) iadapter.getAdapterItems();
                // Every widget gets the same flag.
                for (AbstractTabItem ti : citems) {
                    ti.setHidden(premium);
                }
                if (premium) {
                    // drop the "locked" teaser entry once unlocked
                    int fi = -1;
                    // Keeps the last index of a SettingWidgetLocked. In the list built by
                    // loadItems there is one, at index 0, so removing it leaves 11 widgets. A
                    // second premium pass finds none and leaves the list as it is.
                    for (int i = 0; i < itemAdapter.getAdapterItemCount(); ++i) {
                        if (itemAdapter.getAdapterItem(i) instanceof SettingWidgetLocked) fi = i;
                    }
                    if (fi >= 0) itemAdapter.remove(fi);
                }
            }
        });
    }

    @Override
    public void onServiceConnectTimeout() {

    }

    @Override
    public void onServiceDisconnected() {

    }
}
