package app.packs.adminpgn;

import android.view.View;

/**
 * Long press handler that returns the game to its start: with the notation scroll hidden it
 * refreshes the move list and clears notationStarts and notationEnds, drops the analyzing flag,
 * calls resetToStart and consumes the event.
 */
final class LongClickResetListener implements View.OnLongClickListener {

	final PrincipalActivity activity;

	LongClickResetListener(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		if (activity.notationScroll != null && activity.notationScroll.getVisibility() == View.GONE) {
			activity.refreshMoveList();
			activity.notationStarts.clear();
			activity.notationEnds.clear();
		}
		if (activity.analyzing) {
			activity.analyzing = false;
		}
		activity.resetToStart();
		return true;
	}
}
