/*
 * Reports the end of an in-app purchase in a dialog message, but only while billingHelper is set.
 */
package app.packs.adminpgn;

import app.packs.adminpgn.billing.Purchase;
import app.packs.adminpgn.billing.PurchaseFinishedListener;
import app.packs.adminpgn.billing.SetupResult;

final class PurchaseListener implements PurchaseFinishedListener {
    final PrincipalActivity activity;

    PurchaseListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onPurchaseFinished(SetupResult result, Purchase purchase) {
        // The else pairs with isFailure. A failure or cancellation shows an error, and a success
        // shows the thanks and restart message only for the sku "escuappr"; any other sku shows
        // nothing.
        if (activity.billingHelper != null) if (result.isFailure()) activity.showDialogMessage((new StringBuilder()).append(activity.getString(R.string.rec_error_en_la_compra)).append("\n").append(activity.getString(R.string.rec_o_compra_cancelada)).toString());
        else
        if (purchase.sku.equals("escuappr")) activity.showDialogMessage((new StringBuilder()).append(activity.getString(R.string.rec_gracias_comprar_app)).append("\n").append(activity.getString(R.string.rec_reiniciar_app)).toString());
    }
}
