/*
 * Delayed callback for DelayedStartListener: it reaches the activity through its owner and calls
 * runPendingAction.
 */
package app.packs.adminpgn;

final class DelayedStartRunnable implements Runnable {

	final DelayedStartListener owner;

	DelayedStartRunnable(DelayedStartListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.activity.runPendingAction();
	}
}
