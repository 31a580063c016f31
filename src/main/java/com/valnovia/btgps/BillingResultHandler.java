/*
 * Runs one code-entry exchange with the remote service. start() shows an input dialog, and
 * submitting the text passes it to service.exists(). The answer comes back through the default
 * EventBus as a BillingEvent, which mbBillingListener filters by its nested bundle. The
 * constructor registers with the bus, and cancelling the dialog unregisters it. A result of 1
 * closes the input dialog and shows a success dialog; results 2, 3 and 4 reset the input for
 * another try.
 */
package com.valnovia.btgps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.valnovia.btgps.util.AppEvents.BillingEvent;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.widget.FeedbackDialog;
import com.valnovia.btgps.widget.SuccessDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BillingResultHandler {
    private final Context context;
    private final RemoteService service;

    private static final Logger logger = ApplicationMain.getLogger();

    //logger
    final String tag = BillingResultHandler.class.getName();

    /**
     * Created only by showPurchaseDialog, so it stays null until start() is called; every use in
     * the event handler is guarded for that case.
     */
    private FeedbackDialog purchaseDialog;
    private SuccessDialog progressDialog;
    private SuccessDialog resultDialog;

    /**
     * Each missing level returns early. For example, a bundle holding m_lic_ebundle {type: 3,
     * mbresult: 4} reaches case 4, while the same bundle with type 2 is ignored.
     */
    @Subscribe
    public void mbBillingListener(BillingEvent event) {
        if (event == null) return;
        Bundle b = event.bundle;
        if (b == null) return;
        b = b.getBundle("m_lic_ebundle");
        if (b == null) return;
        if (!b.containsKey("type")) return;
        int type = b.getInt("type");
        if (type != 3) return;
        if (!b.containsKey("mbresult")) return;
        // -1 doubles as the "absent" marker, so a result stored as -1 is ignored as well.
        int mbResult = b.getInt("mbresult", -1);
        if (mbResult == -1) return;


        dismissProgress();
        switch (mbResult) {
            case 1:
                if (purchaseDialog != null) purchaseDialog.dismiss();
                showResultDialog();
                break;

            // Cases 2 and 3 share one reset. They differ from case 4 only in the hint resource (1
            // instead of 2); input is re-enabled and cleared so the user can submit again.
            case 2:
            case 3:
                if (purchaseDialog != null) {
                    purchaseDialog.setInputEnabled(true);
                    purchaseDialog.setHintResource(1);
                    purchaseDialog.setButtonTextResource(0);
                    purchaseDialog.clearText();
                }
                break;

            case 4:
                if (purchaseDialog != null) {
                    purchaseDialog.setInputEnabled(true);
                    purchaseDialog.setHintResource(2);
                    purchaseDialog.setButtonTextResource(0);
                    purchaseDialog.clearText();
                }
                break;
        }

    }

    private void dismissProgress() {
        if (progressDialog == null) return;
        progressDialog.dismiss();
    }


    /**
     * A null context or service is only logged, not rejected. Later paths check for it: onSubmit
     * returns on a null service, and showResultDialog returns on a null context.
     */
    public BillingResultHandler(Context context, RemoteService service) {
        if (context == null ||
                service == null) {
            logger.log(tag, 3, "context or service NULL");
        }
        this.context = context;
        this.service = service;

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    private void showPurchaseDialog() {
        purchaseDialog = new FeedbackDialog();
        purchaseDialog.setListener(new FeedbackDialog.FeedbackListener() {
            @Override
            public void onSubmit(String text) {
                if (service == null) {
                    return;
                }
                // Input is locked and the button text switched while the request is pending; the
                // result event either re-enables the input or dismisses the dialog.
                purchaseDialog.setButtonTextResource(1);
                purchaseDialog.setInputEnabled(false);
                try {
                    service.exists(text);
                } catch (RemoteException e) {
                    // A failed remote call closes the dialog, with no retry.
                    if (purchaseDialog != null) purchaseDialog.dismiss();
                }
            }

            // After cancel, later billing events no longer reach this handler.
            @Override
            public void onCancel() {
                //unregister EventBus
                if (EventBus.getDefault().isRegistered(BillingResultHandler.this)) EventBus.getDefault().unregister(BillingResultHandler.this);
            }
        });

        purchaseDialog.show(context);
    }

    private void showResultDialog() {
        if (context == null) return;
        // A @Subscribe method with no thread mode runs on the posting thread, so the dialog work
        // is posted to the main looper.
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any earlier result dialog is dismissed first, so at most one is shown.
                if (resultDialog != null) {
                    resultDialog.dismiss();
                    resultDialog = null;
                }
                resultDialog = new SuccessDialog();
                resultDialog.show(context);
            }
        });
    }

    public void start() {
        showPurchaseDialog();
    }

}
