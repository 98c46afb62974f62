// Stand-in for the store's in-app billing service (part of the app.packs.adminpgn.billing package),
// written from this project's callers only. It answers unpaid: setup succeeds, the inventory holds
// no purchase and a purchase flow ends unpaid, unless a test declares a purchase (BillingHelper).
package app.packs.adminpgn.billing;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumes the purchases on a background thread, then posts the results to whichever listeners are
 * given (both may be null). The caller has already called beginAsync; this task ends the operation.
 */
public class ConsumeTask implements Runnable {
    private final BillingHelper helper;
    private final List<Purchase> purchases;
    private final BillingHelper.ConsumeListener singleListener;
    private final Handler handler;
    private final BillingHelper.ConsumeMultiListener multiListener;

    public ConsumeTask(BillingHelper helper, List<Purchase> purchases, BillingHelper.ConsumeListener singleListener,
                       Handler handler, BillingHelper.ConsumeMultiListener multiListener) {
        this.helper = helper;
        this.purchases = purchases;
        this.singleListener = singleListener;
        this.handler = handler;
        this.multiListener = multiListener;
    }

    @Override
    public void run() {
        final List<SetupResult> results = new ArrayList<>();
        for (Purchase purchase : purchases) {
            try {
                helper.consume(purchase);
                results.add(new SetupResult(0, "Successful consume of sku " + purchase.sku));
            } catch (BillingException e) {
                results.add(e.getResult());
            }
        }
        helper.endAsync();
        if (!helper.disposed && singleListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                }
            });
        }
        if (!helper.disposed && multiListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    multiListener.onConsumeMultiFinished(purchases, results);
                }
            });
        }
    }
}
