/*
 * Launches the in-app purchase flow for the product "escuappr" after dismissing its dialog. The
 * billing helper is checked for disposal and setup, asked for a buy intent, and the returned
 * PendingIntent is started for a result from the activity. Failures after those checks reach the
 * activity's purchaseFinishedListener, when one is set, as a SetupResult with an error code and no
 * purchase.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import app.packs.adminpgn.billing.BillingHelper;
import app.packs.adminpgn.billing.BillingStateException;
import app.packs.adminpgn.billing.PurchaseFinishedListener;
import app.packs.adminpgn.billing.SetupResult;

final class PurchaseClickListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    PurchaseClickListener(PrincipalActivity paramPrincipalActivity, Dialog paramDialog) {
        this.activity = paramPrincipalActivity;
        this.dialog = paramDialog;
    }

    @Override
    public final void onClick(View paramView) {
        this.dialog.dismiss();
        try {
            BillingHelper helper = this.activity.billingHelper;
            PurchaseFinishedListener listener = this.activity.purchaseFinishedListener;
            helper.ensureNotDisposed();
            helper.ensureSetup("launchPurchaseFlow");
            // From here on, every failure path calls endAsync to pair with this beginAsync before
            // notifying the listener.
            helper.beginAsync("launchPurchaseFlow");
            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                SetupResult result = new SetupResult(-1009, "Subscriptions are not available.");
                helper.endAsync();
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
            } else {
                try {
                    helper.logDebug("Constructing buy intent for " + "escuappr" + ", item type: " + "inapp");
                    // Called with version 3, this package name, product id "escuappr", item type
                    // "inapp" and an empty last argument; the returned Bundle holds the response
                    // code and, on success, the BUY_INTENT.
                    Bundle bundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), "escuappr", "inapp", "");
                    int response = helper.getResponseCode(bundle);
                    // Any nonzero code is a refusal: it is logged as text through describeResponse
                    // and forwarded unchanged as the SetupResult code.
                    if (response != 0) {
                        helper.logError("Unable to buy item, Error response: " + BillingHelper.describeResponse(response));
                        helper.endAsync();
                        SetupResult result = new SetupResult(response, "Unable to buy item");
                        if (listener != null) {
                            listener.onPurchaseFinished(result, null);
                        }
                    } else {
                        PendingIntent buyIntent = (PendingIntent) bundle.getParcelable("BUY_INTENT");
                        helper.logDebug("Launching buy intent for " + "escuappr" + ". Request code: 10010");
                        // Request code, listener and item type are stored on the helper before the
                        // intent is sent, so they are already set by the time any result comes
                        // back.
                        helper.requestCode = 10010;
                        helper.purchaseListener = listener;
                        helper.purchaseItemType = "inapp";
                        // The empty fill-in Intent and zero flag arguments send the buy intent as
                        // built; its result returns to the activity's onActivityResult with
                        // request code 10010.
                        this.activity.startIntentSenderForResult(buyIntent.getIntentSender(), 10010, new Intent(), 0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException e) {
                    helper.logError("SendIntentException while launching purchase flow for sku " + "escuappr");
                    e.printStackTrace();
                    helper.endAsync();
                    SetupResult result = new SetupResult(-1004, "Failed to send intent.");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                } catch (RemoteException e) {
                    helper.logError("RemoteException while launching purchase flow for sku " + "escuappr");
                    e.printStackTrace();
                    helper.endAsync();
                    SetupResult result = new SetupResult(-1001, "Remote exception while starting purchase flow");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                }
            }
        } catch (BillingStateException e) {
            activity.showDialogMessage(activity.getString(R.string.rec_error_comenzar_compra));
        }
    }
}
