// Stand-in for the store's in-app billing service (part of the app.packs.adminpgn.billing package),
// written from this project's callers only. It answers unpaid: setup succeeds, the inventory holds
// no purchase and a purchase flow ends unpaid, unless a test declares a purchase (BillingHelper).
package app.packs.adminpgn.billing;

import java.util.HashMap;

/** The purchases the store reports as owned, by SKU. */
public class Inventory {
    private final HashMap<String, Purchase> purchases = new HashMap<>();

    /** The purchase of this SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }
}
