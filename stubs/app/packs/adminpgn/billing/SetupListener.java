// Stand-in for the store's in-app billing service (part of the app.packs.adminpgn.billing package),
// written from this project's callers only. It answers unpaid: setup succeeds, the inventory holds
// no purchase and a purchase flow ends unpaid, unless a test declares a purchase (BillingHelper).
package app.packs.adminpgn.billing;

/** Told once when BillingHelper.startSetup has finished. */
public interface SetupListener {
    void onInventoryResult(SetupResult result);
}
