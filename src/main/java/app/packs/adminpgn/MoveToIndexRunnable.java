/*
 * Deferred jump to a notation link: index 0 clears the highlight, while any other index saves the
 * current move squares, goes to the move named by that link and highlights it.
 */
package app.packs.adminpgn;

final class MoveToIndexRunnable implements Runnable {

	final PrincipalActivity activity;
	private final int index;

	MoveToIndexRunnable(PrincipalActivity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	@Override
	public void run() {
		if (index == 0) {
			activity.highlightLink(-1);
		} else {
			activity.savedFromRow = activity.moveFromRow;
			activity.savedFromColumn = activity.moveFromColumn;
			activity.savedToRow = activity.moveToRow;
			activity.savedToColumn = activity.moveToColumn;
			// The part after the first "==" in the link string is parsed as the move index, e.g.
			// "x==23" goes to move 23 and highlights link 23.
			activity.goToMove(Integer.valueOf(activity.notationLinks.get(index).split("==")[1]));
			activity.highlightLink(Integer.valueOf(activity.notationLinks.get(index).split("==")[1]));
		}
	}
}
