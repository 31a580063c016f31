/*
 * Keeps three license flags, one per source, and derives one status from them, ranking the unlock
 * code above a Play purchase and a purchase above the companion app license. check() alone
 * recomputes the flags. It runs at start, when the network comes up, after checker callbacks and
 * after a stored purchase, and it posts a change event by comparing the status before and after.
 * The trial timer is separate synchronized state, started by the first allowOutput call and
 * restorable from a saved bundle. Purchase data lives in the service's local store and is verified
 * again on every check.
 */
package com.valnovia.btgps.service.licensing;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.service.BundleEvent;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.service.licensing.certificate.CertificateVerifier;
import com.valnovia.btgps.service.licensing.common.Base64;
import com.valnovia.btgps.service.licensing.common.LicenseException;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.Preferences;

import org.greenrobot.eventbus.EventBus;

/**
 * The service's license state. A license counts only while its stored data verifies: the
 * companion app's license (LicenseChecker), the unlock code's license (LicenseChecker2) and a
 * Play purchase (handlePurchaseData). Results are posted as LicenseEvent with bundle key "type":
 * 1 state checked at start, 2 state changed, 3 unlock code result ("mbresult" 1 licensed,
 * 2 no valid reply, 3 refused, 4 code refused as used), 100 trial time expired.
 */
public class LicenseManager {
    public final String TAG = LicenseManager.class.getName();
    /** A free user's output stops this long after the first data (5 min). */
    static final long TRIAL_TIME_MS = 300000;

    private final Logger logger = ApplicationMain.getLogger();
    private final LicenseChecker amlChecker;
    private final LicenseChecker2 mbChecker;
    /**
     * The flags are volatile so getLicenseStatus, which is not synchronized, sees the values that
     * check writes on other threads.
     */
    private volatile boolean amlLicensed = false;
    private volatile boolean mbLicensed = false;
    private volatile boolean purchaseLicensed = false;
    /**
     * Holds the elapsedRealtime of the first unpaid output and is only read or written under this
     * object's lock.
     */
    private long firstDataTime = -1; // none yet
    private volatile boolean trialExpired = false;

    public static class LicenseEvent extends BundleEvent {
        LicenseEvent(int type) {
            // Every event carries its kind under "type", and callers add extra keys such as
            // "mbresult".
            bundle = new Bundle();
            bundle.putInt("type", type);
        }
    }

    public LicenseManager(Context context) {
        amlChecker = new LicenseChecker(context, logger, new LicenseChecker.LicenseCallback() {
            @Override
            public void onLicenseVerified() {
                // Re-reads the stored license without querying the provider again.
                check(false);
            }
        });
        mbChecker = new LicenseChecker2(context, logger, new LicenseChecker2.LicenseListener() {
            @Override
            public void onResult(int result) {
                // Only a licensed result triggers a recheck, but every result, including failures,
                // is posted as type 3.
                if (result == 1) check(false);
                LicenseEvent event = new LicenseEvent(3);
                event.bundle.putInt("mbresult", result);
                EventBus.getDefault().post(event);
            }
        });
    }

    public void start() {
        // check runs first so the type 1 event follows the fresh status.
        check(true);
        EventBus.getDefault().post(new LicenseEvent(1));
    }

    /**
     * Network up or down: when it comes up the licenses are checked again.
     */
    public void setActive(boolean active) {
        if (active) check(true);
    }

    /**
     * Verifies the stored licenses again (asking the companion app's provider when queryProvider
     * is set) and posts type 2 when the status changed.
     */
    private synchronized void check(boolean queryProvider) {
        // The status is saved before the update so that only a real change posts type 2.
        int status = getLicenseStatus();
        // With queryProvider the companion app's provider is asked; otherwise only the stored data
        // is verified.
        amlLicensed = queryProvider ? amlChecker.checkLicense() : amlChecker.isStoredLicenseValid();
        mbLicensed = mbChecker.isLicensed();
        purchaseLicensed = isPurchaseValid();
        logger.log(TAG, 4, "license status " + getLicenseStatus());
        if (status != getLicenseStatus()) EventBus.getDefault().post(new LicenseEvent(2));
    }

    public boolean hasPaidLicense() {
        return getLicenseStatus() != 0;
    }

    /**
     * 0 free, 1 companion app license, 2 Play purchase, 3 unlock code license.
     */
    public int getLicenseStatus() {
        // The order sets priority, so an unlock code license reports 3 even when a purchase is
        // also valid.
        if (mbLicensed) return 3;
        if (purchaseLicensed) return 2;
        if (amlLicensed) return 1;
        return 0;
    }

    public Bundle getStatusBundle() {
        Bundle b = new Bundle();
        // The UI flag key_prem groups the companion app and unlock code licenses together.
        b.putBoolean("key_prem", amlLicensed || mbLicensed);
        b.putBoolean("key_patron", purchaseLicensed);
        return b;
    }

    /**
     * The trial state: when the first data went out and whether the trial has expired.
     */
    public synchronized Bundle getStateBundle() {
        Bundle b = new Bundle();
        b.putLong("trial_first_data", firstDataTime);
        b.putBoolean("trial_expired", trialExpired);
        return b;
    }

    /**
     * Takes back a trial state from getStateBundle; it can only make the trial older.
     */
    public synchronized void restoreState(Bundle b) {
        if (b == null) return;
        long first = b.getLong("trial_first_data", -1);
        // A saved time is taken only if it is non-negative and earlier, and the expired flag can
        // be set but never cleared. With a current 5000, a saved 1000 is taken and a saved 9000 is
        // ignored.
        if (first >= 0 && (firstDataTime < 0 || first < firstDataTime)) firstDataTime = first;
        if (b.getBoolean("trial_expired", false)) trialExpired = true;
    }

    /**
     * A Play purchase (original JSON and its Base64 signature) is stored when its signature
     * verifies.
     */
    public void handlePurchaseData(String purchaseData, String signature) {
        Preferences store = getStore();
        // Returning before any put means a purchase that fails verification never overwrites
        // stored purchase data.
        if (store == null || !verifyPurchase(purchaseData, signature)) {
            logger.log(TAG, 4, "purchase not verified");
            return;
        }
        store.putString("gplic_data", purchaseData);
        store.putString("gplic_sig", signature);
        store.applyEnabled(true);
        // check reads the purchase back from the store and verifies it again, so purchaseLicensed
        // reflects what was saved.
        check(false);
    }

    private boolean isPurchaseValid() {
        Preferences store = getStore();
        // The full signature check runs on each call, and no result is cached.
        return store != null && verifyPurchase(store.getString("gplic_data", ""), store.getString("gplic_sig", ""));
    }

    private static boolean verifyPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null) return false;
        try {
            // getBytes() uses the platform default charset. A LicenseException from decoding or
            // verifying counts as not verified.
            return CertificateVerifier.verifySignature(purchaseData.getBytes(), Base64.decode(signature));
        } catch (LicenseException e) {
            return false;
        }
    }

    /**
     * Sends an unlock code to the license server; the result comes as a type 3 LicenseEvent.
     */
    public boolean handleMbPurchase(String code) {
        // A null or empty code is refused with false and sends no request. A return of true only
        // means a request was started.
        if (code == null || code.isEmpty()) return false;
        mbChecker.checkLicense(code);
        return true;
    }

    /**
     * The trial rule, asked by the Bluetooth and TCP output loops before each round: without a
     * paid license the output stops TRIAL_TIME_MS after the first data, and the expiry is
     * announced once (type 100 and the flag for the dialog at the next connect).
     */
    public static boolean allowOutput() {
        ServiceMain service = ServiceMain.getInstance();
        LicenseManager lm = service == null ? null : service.getLicenseManager();
        // If there is no running service or no manager, output is refused.
        return lm != null && lm.onData();
    }

    private synchronized boolean onData() {
        // A paid license returns before the trial clock starts or advances.
        if (hasPaidLicense()) return true;
        long now = SystemClock.elapsedRealtime();
        // The first unpaid call starts the clock. elapsedRealtime counts from boot, so changing
        // the wall clock does not move it.
        if (firstDataTime < 0) firstDataTime = now;
        // Expiry needs strictly more than 300000 ms. The !trialExpired guard makes the flag, the
        // store write and the type 100 event happen only once.
        if (!trialExpired && now - firstDataTime > TRIAL_TIME_MS) {
            trialExpired = true;
            Preferences store = getStore();
            if (store != null) {
                store.putBoolean("prefs_ui_show_dlg_timer_expired", true);
                store.applyEnabled(true);
            }
            EventBus.getDefault().post(new LicenseEvent(100));
        }
        // Once expired, output stays refused until a paid license makes the early return above
        // true.
        return !trialExpired;
    }

    private static Preferences getStore() {
        ServiceMain service = ServiceMain.getInstance();
        return service == null ? null : service.getLocalStore();
    }
}
