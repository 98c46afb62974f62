/*
 * Delayed callback that calls scrollToCurrentMove on the activity held by its promotion listener.
 */
package app.packs.adminpgn;

final class RefreshRunnable3 implements Runnable {
	final PromotionPieceListener parent;

	RefreshRunnable3(PromotionPieceListener parent) { this.parent = parent; }

	@Override
	public final void run() {
		parent.activity.scrollToCurrentMove();
	}
}
