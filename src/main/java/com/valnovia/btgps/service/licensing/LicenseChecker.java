/*
 * Decides whether the app holds a valid license, first from a license pair kept in local
 * preferences and otherwise by asking a license content provider on a background thread.
 * checkLicense returns the stored result at once and, when that fails, starts queryLicenseAsync.
 * Its thread reads a status, license data and a signature from the provider, clears the stored
 * pair when told to, and stores a pair that SignatureVerifier accepts before calling the callback.
 * The checking flag and lastCheckTime are shared between callers and that thread to keep queries
 * from overlapping. All preference access goes through ServiceMain's local store and does nothing
 * when that store is unavailable.
 */
package com.valnovia.btgps.service.licensing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.service.licensing.license.SignatureVerifier;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.Preferences;

/**
 * License Checker
 * loads license from preferences and checks signature
 */

public class LicenseChecker {

    private final LicenseCallback callback;
    /**
     * Volatile because the query thread writes these fields while callers read them; together they
     * form a one-minute guard.
     */
    private volatile boolean checking = false;
    private volatile long lastCheckTime;
    private Context context;

    /**
     * new instance
     *
     * @param logger     logger, not retained
     * @param context    used to query the license provider
     * @param callback   callback for license checks
     */
    LicenseChecker(Context context, Logger logger, LicenseCallback callback) {
        this.context = context;
        this.callback = callback;
        if (logger == null) logger = new Logger(5);
    }

    /**
     * launch checker async task
     * skipped while a check started within the last minute is still running;
     * performs the callback when a query completes
     */
    private void queryLicenseAsync() {
        // A new query is skipped only while one is marked running and began less than 60,000 ms
        // ago. For example, calls at 0 s and 30 s start one thread, while a call at 61 s starts a
        // second thread even if the first is still running. Every exit of the thread resets both
        // fields, so the next call queries again.
        if (checking && (System.currentTimeMillis() - lastCheckTime) < 1000 * 60) return;
        checking = true;
        lastCheckTime = System.currentTimeMillis();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uriCheck = Uri.parse("content://com.valnovia.btgps.licenseDataProvider/aml");
                    // Runs on the new thread because a content provider query may block.
                    Cursor cursor = context.getContentResolver().query(uriCheck, null, null, null, null);
                    // A missing cursor or empty result ends the run without touching the stored
                    // license or calling the callback.
                    if (cursor == null) {
                        lastCheckTime = 0;
                        checking = false;
                        return;
                    }
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        lastCheckTime = 0;
                        checking = false;
                        return;
                    }
                    // Only the first row is read, and columns are taken by position 0, 1 and 2
                    // rather than by name.
                    cursor.moveToFirst();
                    // status column (1 = stored license must be cleared)
                    String amlicStatus = cursor.getString(0);
                    // load license data and signature
                    String amlicData = cursor.getString(1);
                    String amlicSig = cursor.getString(2);
                    cursor.close();
                    // get status from license provider
                    try {
                        // A status that is not an integer, including null, ends the run through
                        // the catch; any status other than 1 continues.
                        int status = Integer.parseInt(amlicStatus);
                        // check if invalid
                        if (status == 1) {
                            // Clearing ends the run without calling the callback.
                            clearStoredLicense();
                            lastCheckTime = 0;
                            checking = false;
                            return;
                        }
                    } catch (Exception ex) {
                        lastCheckTime = 0;
                        checking = false;
                        return;
                    }

                    // A null column makes isEmpty throw, which the outer catch turns into the same
                    // silent reset.
                    if (amlicData.isEmpty() || amlicSig.isEmpty()) {
                        lastCheckTime = 0;
                        checking = false;
                        return;
                    }
                    // bail out if the verifier accepts empty data
                    if (SignatureVerifier.verifyLicense("", "")) {
                        // Nothing is stored and the callback is not called in this case.
                        lastCheckTime = 0;
                        checking = false;
                        return;
                    }
                    // The callback below runs whenever the thread gets this far, whether or not
                    // the pair verified and was stored.
                    if (SignatureVerifier.verifyLicense(amlicData, amlicSig)) storeLicense(amlicData, amlicSig);
                    lastCheckTime = 0;
                    checking = false;
                    notifyCallback();
                } catch (Exception e) {
                    // Any other failure, including a throwing query, only resets the guard.
                    lastCheckTime = 0;
                    checking = false;
                }
            }
        });
        thread.start();
    }

    /**
     * call action provided in interface
     */
    private void notifyCallback() {
        LicenseCallback cb = callback;
        // A null callback is allowed; the check then completes without notification.
        if (cb == null) return;
        cb.onLicenseVerified();
    }

    /**
     * check if stored license signature is valid.
     * Read in license and signature from secure prefs and verify
     *
     * @return if the signature is verified
     */
    boolean isStoredLicenseValid() {
        ServiceMain sm = ServiceMain.getInstance();
        if (sm == null) return false;
        if (sm.getContext() == null) return false;
        Preferences sec = sm.getLocalStore();
        if (sec == null) return false;
        String amlicData = sec.getString("amlic_data", "");
        String amlicSig = sec.getString("amlic_sig", "");
        // Missing keys read as empty, so a store without a license returns false without calling
        // the verifier.
        if (amlicData.isEmpty() || amlicSig.isEmpty()) return false;
        return SignatureVerifier.verifyLicense(amlicData, amlicSig);
    }

    /**
     * deletes license from secure preferences even if not valid
     */
    private void clearStoredLicense() {
        ServiceMain sm = ServiceMain.getInstance();
        if (sm == null) return;
        if (sm.getContext() == null) return;
        Preferences sec = sm.getLocalStore();
        if (sec == null) return;

        sec.remove("amlic_data");
        sec.remove("amlic_sig");
        // The removals end with applyEnabled(true), the same call that storeLicense ends with.
        sec.applyEnabled(true);
    }

    /**
     * check if license & signature data exist
     * @return if data exists
     */
    private boolean hasStoredLicenseData() {
        ServiceMain sm = ServiceMain.getInstance();
        if (sm == null) return false;
        if (sm.getContext() == null) return false;
        Preferences sec = sm.getLocalStore();
        if (sec == null) return false;
        String amlicData = sec.getString("amlic_data", "");
        String amlicSig = sec.getString("amlic_sig", "");
        return !(amlicData.isEmpty() || amlicSig.isEmpty());
    }

    /**
     * check status of the license
     * Attempt to load the license and if unverified query the license provider
     *
     * @return if license is verified
     */
    boolean checkLicense() {
        boolean verified = false;
        // The stored result comes back synchronously; after a false return, a provider query may
        // be running whose outcome arrives only through the callback.
        if (hasStoredLicenseData()) verified = isStoredLicenseValid();
        if (! verified) queryLicenseAsync();
        return verified;
    }

    /**
     * save the verified license to Preferences
     *
     * @param licData       license data
     * @param licSignature  license signature
     */
    private void storeLicense(String licData, String licSignature) {
        ServiceMain sm = ServiceMain.getInstance();
        if (sm == null) return;
        if (sm.getContext() == null) return;
        Preferences sec = sm.getLocalStore();
        if (sec == null) return;

        // Overwrites any earlier pair under the two keys read by isStoredLicenseValid and
        // hasStoredLicenseData.
        sec.putString("amlic_data", licData);
        sec.putString("amlic_sig", licSignature);
        sec.applyEnabled(true);
    }

    /**
     * onLicenseVerified is called on the query thread, not the thread that called checkLicense.
     */
    interface LicenseCallback {

        /**
         * called when a license has been verified
         */
        void onLicenseVerified();
    }

}
