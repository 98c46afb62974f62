// Stand-in for the store's in-app billing service (part of the app.packs.adminpgn.billing package),
// written from this project's callers only. It answers unpaid: setup succeeds, the inventory holds
// no purchase and a purchase flow ends unpaid, unless a test declares a purchase (BillingHelper).
package app.packs.adminpgn.billing;

import android.os.Handler;

import java.util.List;

/**
 * Queries the inventory on a background thread and posts the result to the listener through the
 * handler. The caller has already called beginAsync; this task ends the operation.
 */
public class InventoryQueryTask implements Runnable {
    private final BillingHelper helper;
    private final boolean querySkuDetails;
    private final List moreItemSkus;
    private final List moreSubsSkus;
    private final InventoryHolder listener;
    private final Handler handler;

    public InventoryQueryTask(BillingHelper helper, boolean querySkuDetails, List moreItemSkus, List moreSubsSkus,
                              InventoryHolder listener, Handler handler) {
        this.helper = helper;
        this.querySkuDetails = querySkuDetails;
        this.moreItemSkus = moreItemSkus;
        this.moreSubsSkus = moreSubsSkus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        SetupResult result = new SetupResult(0, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = helper.queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
        } catch (BillingException e) {
            result = e.getResult();
        }
        helper.endAsync();
        if (!helper.disposed && listener != null) {
            final SetupResult finalResult = result;
            final Inventory finalInventory = inventory;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInventoryLoaded(finalResult, finalInventory);
                }
            });
        }
    }
}
