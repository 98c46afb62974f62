// Stand-in for the store's in-app billing service (part of the app.packs.adminpgn.billing package),
// written from this project's callers only. It answers unpaid: setup succeeds, the inventory holds
// no purchase and a purchase flow ends unpaid, unless a test declares a purchase (BillingHelper).
package app.packs.adminpgn.billing;

/** Receives the result of an inventory query (inventory is null on failure). */
public interface InventoryHolder {
    void onInventoryLoaded(SetupResult result, Inventory inventory);
}
