// Stand-in for the store's in-app billing service (part of the app.packs.adminpgn.billing package),
// written from this project's callers only. It answers unpaid: setup succeeds, the inventory holds
// no purchase and a purchase flow ends unpaid, unless a test declares a purchase (BillingHelper).
package app.packs.adminpgn.billing;

/** An owned item: its type ("inapp") and SKU (read by PurchaseListener). */
public class Purchase {
    public final String itemType;
    public final String sku;

    public Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }
}
