/*
 * Dismisses its dialog, queries the activity's billing inventory synchronously and, if it holds
 * the "escuappr" purchase, starts consuming that purchase on a new background thread through
 * ConsumeTask. The helper must pass ensureNotDisposed and ensureSetup before beginAsync marks the
 * consume operation as running. A BillingException from the query or a BillingStateException from
 * these checks ends the click with nothing consumed and no message shown.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import app.packs.adminpgn.billing.BillingException;
import app.packs.adminpgn.billing.BillingHelper;
import app.packs.adminpgn.billing.BillingStateException;
import app.packs.adminpgn.billing.ConsumeTask;
import app.packs.adminpgn.billing.Inventory;
import app.packs.adminpgn.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

final class ConsumeClickListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    ConsumeClickListener(PrincipalActivity paramPrincipalActivity, Dialog paramDialog) {
        this.activity = paramPrincipalActivity;
        this.dialog = paramDialog;
    }

    @Override
    public final void onClick(View paramView) {
        this.dialog.dismiss();
        Inventory localInventory;
        try {
            localInventory = this.activity.billingHelper.queryInventory(false, null, null);
        } catch (BillingException ignored) {
            return;
        }
        Purchase localPurchase = localInventory.getPurchase("escuappr");
        // With no matching purchase there is nothing to consume, so the click ends after the
        // query.
        if (localPurchase != null) {
            try {
                BillingHelper helper = this.activity.billingHelper;
                helper.ensureNotDisposed();
                helper.ensureSetup("consume");
                List purchases = new ArrayList<>();
                purchases.add(localPurchase);
                // new Handler() binds to the looper of the thread running onClick, which for a
                // view click is the UI thread.
                Handler handler = new Handler();
                helper.beginAsync("consume");
                // Consumes the purchase on a background thread
                new Thread(new ConsumeTask(helper, purchases, null, handler, null)).start();
            } catch (BillingStateException ignored) {
            }
        }
    }
}
