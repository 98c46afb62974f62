/*
 * Billing callback that turns a loaded inventory into the activity's purchase state and then calls
 * updatePurchaseState. A failed load shows an error message and sets no new state.
 */
package app.packs.adminpgn;

import app.packs.adminpgn.billing.Inventory;
import app.packs.adminpgn.billing.InventoryHolder;
import app.packs.adminpgn.billing.Purchase;
import app.packs.adminpgn.billing.SetupResult;

/**
 * Sets premiumUnlocked from whether the inventory holds the "escuappr" purchase.
 */
final class InventoryListener implements InventoryHolder {
    final PrincipalActivity activity;

    InventoryListener(PrincipalActivity paramPrincipalActivity) {
        this.activity = paramPrincipalActivity;
    }

    @Override
    public final void onInventoryLoaded(SetupResult setupResult, Inventory inventory) {
        // With billingHelper null the callback does nothing at all, not even the failure message.
        if (this.activity.billingHelper != null) {
            boolean purchased;
            // On failure, premiumUnlocked keeps its old value and only a message is shown.
            if (setupResult.isFailure()) {
                activity.showMessage(this.activity.getString(R.string.rec_falla_inventario), false);
                return;
            }
            Purchase purchase = inventory.getPurchase("escuappr");
            if (purchase != null) {
                purchased = true;
            } else {
                purchased = false;
            }
            this.activity.premiumUnlocked = purchased;
            // updatePurchaseState runs after premiumUnlocked is assigned, so it sees the new
            // value.
            this.activity.updatePurchaseState();
        }
    }
}
