/*
 * Runnable that calls the activity's runPendingAction when run, so that call can be posted for
 * later.
 */
package app.packs.adminpgn;

final class ContinueRunnable implements Runnable {

	final PrincipalActivity activity;

	ContinueRunnable(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runPendingAction();
	}
}
