package app.packs.adminpgn;

import android.os.Handler;

import app.packs.adminpgn.billing.BillingHelper;
import app.packs.adminpgn.billing.InventoryHolder;
import app.packs.adminpgn.billing.InventoryQueryTask;
import app.packs.adminpgn.billing.SetupListener;
import app.packs.adminpgn.billing.SetupResult;

/**
 * Billing setup callback: failure shows a message and finishes the activity; on success, if the
 * billing helper exists, it checks that the helper is usable and set up, marks an async operation
 * and queries the inventory on a new thread, handing results to the activity's inventoryListener
 * through a Handler. An exception from any of these steps shows an inventory error and finishes
 * the activity.
 */
final class InventoryListener2 implements SetupListener {

	final PrincipalActivity activity;

	InventoryListener2(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onInventoryResult(SetupResult result) {
		if (!result.isSuccess()) {
			activity.showMessage(activity.getString(R.string.rec_falla_ini_iab), false);
			activity.finish();
		} else {
			if (activity.billingHelper != null) {
				try {
					BillingHelper helper = activity.billingHelper;
					InventoryHolder inventoryListener = activity.inventoryListener;
					// This Handler is bound to the looper of the thread running this callback and
					// is handed to the query task together with the listener.
					Handler handler = new Handler();
					helper.ensureNotDisposed();
					helper.ensureSetup("queryInventory");
					helper.beginAsync("refresh inventory");
					// Query the inventory on a background thread
					new Thread(new InventoryQueryTask(helper, false, null, null, inventoryListener, handler)).start();
				} catch (Exception e) {
					activity.showMessage(activity.getString(R.string.rec_falla_inventario), false);
					activity.finish();
				}
			}
		}
	}
}
