// Stand-in for the store's in-app billing service (part of the app.packs.adminpgn.billing package),
// written from this project's callers only. It answers unpaid: setup succeeds, the inventory holds
// no purchase and a purchase flow ends unpaid, unless a test declares a purchase (setTestPurchase).
package app.packs.adminpgn.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;

/**
 * Connects the app to the (stand-in) billing service: setup, inventory query, purchase result and
 * consumption. The purchase launch itself is done by PurchaseClickListener with the public fields.
 */
public class BillingHelper {

    // ---- The stand-in's store: SKUs it holds as bought. Only a test's own call adds to it. ----
    private static final HashSet<String> heldPurchases = new HashSet<>();
    private static volatile boolean setupFails;

    /** Test hook: the store holds a purchase of this SKU (inventory reports it; buying it succeeds). */
    public static void setTestPurchase(String sku) {
        synchronized (heldPurchases) {
            heldPurchases.add(sku);
        }
    }

    /** Test hook: the store holds no purchase and setup succeeds again. */
    public static void clearTestPurchases() {
        synchronized (heldPurchases) {
            heldPurchases.clear();
        }
        setupFails = false;
    }

    /** Test hook: the next setups fail as on a device without the billing service. */
    public static void setTestSetupFails(boolean fails) {
        setupFails = fails;
    }

    static boolean isHeld(String sku) {
        synchronized (heldPurchases) {
            return heldPurchases.contains(sku);
        }
    }

    // ---- Fields the callers use ----
    public Context context;
    public Service service;
    public boolean subscriptionsSupported;
    public int requestCode;
    public PurchaseFinishedListener purchaseListener;
    public String purchaseItemType;
    public volatile boolean disposed;

    private boolean setupDone;
    private boolean asyncInProgress;
    private String asyncOperation = "";

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Binds the service and reports the outcome once. The stand-in answers at once. */
    public void startSetup(SetupListener listener) {
        ensureNotDisposed();
        if (setupDone) throw new BillingStateException("Billing helper is already set up.");
        SetupResult result;
        if (setupFails) {
            result = new SetupResult(3, "Billing service unavailable on device.");
        } else {
            service = new Service();
            // Subscriptions are always reported unsupported here without asking a service, where a
            // real setup asks the store whether subscriptions are supported.
            subscriptionsSupported = false;
            setupDone = true;
            result = new SetupResult(0, "Setup successful.");
        }
        if (listener != null) listener.onInventoryResult(result);
    }

    /** Releases the service; the helper cannot be used afterwards. */
    public void dispose() {
        setupDone = false;
        disposed = true;
        context = null;
        service = null;
        purchaseListener = null;
    }

    public void ensureNotDisposed() {
        if (disposed) throw new BillingStateException("Billing helper was disposed of, so it cannot be used.");
    }

    public void ensureSetup(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): billing helper is not set up.");
            throw new BillingStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    public synchronized void beginAsync(String operation) {
        if (asyncInProgress) {
            throw new BillingStateException("Can't start async operation (" + operation + ") because another async operation ("
                    + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    public synchronized void endAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * The owned items. Blocking. A disposed or not set up helper fails with BillingException, so
     * callers that catch only BillingException do not crash.
     */
    public Inventory queryInventory(boolean querySkuDetails, List moreItemSkus, List moreSubsSkus) throws BillingException {
        if (disposed) throw new BillingException(-1008, "Billing helper was disposed of.");
        if (!setupDone) throw new BillingException(-1008, "Billing helper is not set up.");
        // querySkuDetails and both SKU lists are ignored: no SKU details are fetched, and every
        // held SKU is listed as an in-app item, where a real query fetches details for the SKUs
        // asked for.
        Inventory inventory = new Inventory();
        synchronized (heldPurchases) {
            for (String sku : heldPurchases) {
                inventory.addPurchase(new Purchase("inapp", sku));
            }
        }
        return inventory;
    }

    /** Consumes an owned in-app item, so it is no longer owned. */
    public void consume(Purchase purchase) throws BillingException {
        if (disposed) throw new BillingException(-1008, "Billing helper was disposed of.");
        if (!"inapp".equals(purchase.itemType)) {
            throw new BillingException(-1010, "Items of type '" + purchase.itemType + "' can't be consumed.");
        }
        boolean removed;
        synchronized (heldPurchases) {
            // Only the test store changes here. Neither setup nor a purchase token is checked,
            // where a store-backed consume needs both before it calls the service.
            removed = heldPurchases.remove(purchase.sku);
        }
        if (!removed) throw new BillingException(8, "Error consuming sku " + purchase.sku);
        logDebug("Successfully consumed sku: " + purchase.sku);
    }

    /**
     * The result of the purchase screen (request code set by the launcher). Returns false for other
     * requests. A success counts only for a SKU the store holds.
     */
    public boolean handleActivityResult(int req, int resultCode, Intent data) {
        if (req != requestCode) return false;
        if (disposed) return true;
        endAsync();
        PurchaseFinishedListener listener = purchaseListener;
        SetupResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new SetupResult(-1002, "Null data in purchase result.");
        } else {
            int response = getResponseCode(data.getExtras());
            if (resultCode == Activity.RESULT_OK && response == 0) {
                String sku = null;
                String json = data.getStringExtra("INAPP_PURCHASE_DATA");
                try {
                    // INAPP_DATA_SIGNATURE is never read. Whether the SKU is held decides the
                    // result, where a store result counts only once its signature verifies,
                    // failing otherwise with -1003.
                    if (json != null) sku = new JSONObject(json).optString("productId", null);
                } catch (JSONException e) {
                    sku = null;
                }
                if (json == null) {
                    result = new SetupResult(-1008, "Purchase data missing.");
                } else if (sku != null && isHeld(sku)) {
                    purchase = new Purchase(purchaseItemType, sku);
                    result = new SetupResult(0, "Success");
                } else {
                    result = new SetupResult(-1003, "Purchase not confirmed by the store.");
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new SetupResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new SetupResult(-1005, "User canceled.");
            } else {
                result = new SetupResult(-1006, "Unknown purchase response.");
            }
        }
        logDebug("Purchase result: " + result);
        if (listener != null) listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** RESPONSE_CODE of a service or result bundle (absent = 0). */
    public int getResponseCode(Bundle bundle) {
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (o == null) return 0;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        logError("Unexpected type for RESPONSE_CODE: " + o.getClass().getName());
        return -1008;
    }

    public static String describeResponse(int code) {
        String[] store = {"OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
                "Developer Error", "Error", "Item Already Owned", "Item not owned"};
        String[] helper = {"0:OK", "-1001:Remote exception during initialization", "-1002:Bad response received",
                "-1003:Purchase signature verification failed", "-1004:Send intent failed", "-1005:User cancelled",
                "-1006:Unknown purchase response", "-1007:Missing token", "-1008:Unknown error",
                "-1009:Subscriptions not available", "-1010:Invalid consumption attempt"};
        if (code <= -1000) {
            int index = -1000 - code;
            if (index < helper.length) return helper[index];
            return code + ":Unknown billing helper error";
        }
        if (code < 0 || code >= store.length) return code + ":Unknown";
        return code + ":" + store[code];
    }

    public void logDebug(String message) {
        Log.d("BillingHelper", message);
    }

    public void logError(String message) {
        Log.e("BillingHelper", "Billing error: " + message);
    }

    /** Stands in for the store's bound billing service: the one call the app makes on it. */
    public class Service {
        /**
         * The purchase screen for a SKU. The stand-in has none: RESPONSE_CODE 3 (billing
         * unavailable), unless a test declared the SKU bought, then a placeholder BUY_INTENT.
         */
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
                throws RemoteException {
            Bundle bundle = new Bundle();
            // A real billing service gives a purchase screen for a SKU not yet owned and answers 7
            // (item already owned) for one that is; this stub does the reverse. It also ignores
            // apiVersion, type and developerPayload.
            if (!isHeld(sku) || context == null) {
                bundle.putInt("RESPONSE_CODE", 3);
                return bundle;
            }
            Intent screen = new Intent("app.packs.adminpgn.billing.BUY").setPackage(packageName).putExtra("sku", sku);
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }
    }

    /** Told when one consumption ends. */
    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, SetupResult result);
    }

    /** Told when several consumptions end. */
    public interface ConsumeMultiListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<SetupResult> results);
    }
}
