// Stand-in for the store's in-app billing service (part of the app.packs.adminpgn.billing package),
// written from this project's callers only. It answers unpaid: setup succeeds, the inventory holds
// no purchase and a purchase flow ends unpaid, unless a test declares a purchase (BillingHelper).
package app.packs.adminpgn.billing;

/** A failed billing call, carrying its result (checked: the callers catch it). */
public class BillingException extends Exception {
    private final SetupResult result;

    public BillingException(int response, String message) {
        this(new SetupResult(response, message));
    }

    public BillingException(SetupResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public SetupResult getResult() {
        return result;
    }
}
