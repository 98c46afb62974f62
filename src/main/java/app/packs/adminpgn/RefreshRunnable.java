/*
 * Runnable that calls the activity's refreshView when run, so the refresh can be posted.
 */
package app.packs.adminpgn;

final class RefreshRunnable implements Runnable {

	final PrincipalActivity activity;

	RefreshRunnable(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refreshView();
	}
}
