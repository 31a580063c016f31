/*
 * Runs a transparent, title-less activity that buys one in-app product through Google Play Billing
 * and passes each completed purchase to the remote service. onCreate reads the product id from the
 * launch intent, binds to the service through LicenseHelper and connects the billing client. Once
 * setup succeeds, BillingSetupListener queries that product's details, keeps the match in
 * skuDetails and launches the purchase flow. The result arrives in PurchaseUpdateListener, which
 * hands purchases to handlePurchases while the service is bound. Nearly every end state, including
 * a service timeout and a billing disconnect, ends in finish().
 */
package com.valnovia.btgps.service.licensing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Window;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnovia.btgps.LicenseHelper;
import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles billing for the google play version of the app.
 *
 */

public class GoogleBilling2Helper extends Activity implements LicenseHelper.LicenseListener {

    /**
     * Static, so every instance of the activity shares one logger, which is also handed to
     * LicenseHelper.
     */
    static Logger logger = new Logger(5);
    public final String logTag = GoogleBilling2Helper.class.getName();
    /**
     * Read from the "buy_sku_inapp" extra; when it is null, billing setup completes without a
     * query, so no purchase flow ever starts.
     */
    private String skuId;

    private BillingClient billingClient;
    /**
     * Filled asynchronously by the details query and read by launchBillingFlow; it stays null when
     * no returned entry matches skuId.
     */
    private SkuDetails skuDetails;

    private LicenseHelper connection = null;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; handlePurchases drops
     * purchases while it is null.
     */
    private RemoteService service = null;

    /* LIFE CYCLE */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set invisible and transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature must run before any content view is set; none is ever set here, so
        // the window stays empty.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // handle activity init
        Intent intent = getIntent();
        if (intent == null) {
            logger.log(logTag, 3, "Intent NULL");
            finish();
            return;
        }
        // get options
        skuId = intent.getStringExtra("buy_sku_inapp");
        // connect to the core service
        connection = new LicenseHelper(logger, this, this);
        // The activity is both context and listener, so the service callbacks below set or clear
        // service, or end the activity on timeout.
        connection.start();
        // google play services
        // generate the google play billing client
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // The billing library requires pending purchases to be enabled before build() will create
        // a client.
        builder.enablePendingPurchases();
        builder.setListener(new PurchaseUpdateListener());
        billingClient = builder.build();
        // start setup
        billingClient.startConnection(new BillingSetupListener());
    }

    @Override
    protected void onDestroy() {
        connection.stop();
        // Only a ready client is ended and cleared; a client that never finished connecting keeps
        // its reference.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first display, so start is called at least twice and again on
        // every later resume.
        connection.start();
    }

    /* GOOGLE PLAY BILLING*/

    /**
     * Launch Google Play billing flow
     */
    private void launchBillingFlow() {
        if (skuDetails == null) {
            logger.log(logTag, 3, "skuDetail NULL");
            finish();
            return;
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams billingFlowParams = builder.build();
        // The returned code only reports whether the flow launched; the purchase outcome arrives
        // later through PurchaseUpdateListener.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        logger.log(logTag, 5, "launchBillingFlow billingResult. " + billingResult.getResponseCode());
    }

    /* service connection callbacks */

    @Override
    public void onServiceConnectTimeout() {
        finish();
    }

    @Override
    public void onServiceConnected(RemoteService service) {
        this.service = service;
    }

    @Override
    public void onServiceDisconnected() {
        service = null;
    }

    @Nullable
    private SkuDetails findSkuDetails(@Nullable List<SkuDetails> skuDetailsList, @Nullable String sku) {
        // Matching is by substring and the first hit in list order wins; for example, sku "pro"
        // would select an entry "pro_upgrade" if it came first. A null or empty list gives null.
        if (skuDetailsList == null || skuDetailsList.isEmpty()) return null;
        for (SkuDetails thisDetails : skuDetailsList) {
            if (thisDetails.getSku().contains(sku)) return thisDetails;
        }
        return null;
    }

    private void handlePurchases(@NonNull List<Purchase> purchases) {
        if (service == null) {
            logger.log(logTag, 3, "handlePurchases failure: service NULL");
            return;
        }
        for (Purchase purchase : purchases) {
            try {
                // Each purchase's original JSON and signature go to the service in one call per
                // purchase; a RemoteException for one purchase is ignored and the loop continues.
                if (service != null) service.putSecureString(purchase.getOriginalJson(), purchase.getSignature());
            } catch (RemoteException e) {
                //no op
            }
        }
    }

    class PurchaseUpdateListener implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Only a successful result with a purchase list stores anything; cancellation and
            // every other code close without storing, so the activity always ends here.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                handlePurchases(purchases);
                finish();
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                finish();
            } else {
                finish();
            }
        }
    }

    class BillingSetupListener implements BillingClientStateListener {

        private void querySkuDetails() {
            // Checked again although setup just succeeded, because onDestroy may have cleared the
            // client or the connection may have dropped.
            if (billingClient == null) {
                logger.log(logTag, 3, "billingClient null");
                finish();
                return;
            }
            if (! billingClient.isReady()) {
                logger.log(logTag, 3, "billingClient !isReady");
                finish();
                return;
            }
            List<String> skuList = new ArrayList<>();
            // The query asks for exactly one in-app product id.
            skuList.add(skuId);
            SkuDetailsParams.Builder query = SkuDetailsParams.newBuilder();
            query.setSkusList(skuList);
            query.setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(query.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                 @Nullable List<SkuDetails> skuDetailsList) {
                    // check response code
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    // find the details of the requested sku
                    skuDetails = findSkuDetails(skuDetailsList, skuId);
                    // Called even when no entry matched; launchBillingFlow then finds skuDetails
                    // null and finishes.
                    launchBillingFlow();
                }
            });
        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                // fail
                finish();
                return;
            }
            // With no product id the activity stays open without querying.
            if (skuId != null) {
                querySkuDetails();
            }
        }

        /**
         * Losing the billing service closes the activity; no reconnect is attempted.
         */
        @Override
        public void onBillingServiceDisconnected() {
            // Play services disconnect
            finish();
        }

    }

}
