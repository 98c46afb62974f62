/*
 * Long press that resets the board, stops a running loop and, when the analysis panel exists and
 * is hidden, also clears the analysis and the square and arrow marks; returning true consumes the
 * press.
 */
package app.packs.adminpgn;

import android.view.View;

final class ResetBoardLongClickListener implements View.OnLongClickListener {
	final PrincipalActivity activity;

	ResetBoardLongClickListener(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View v) {
		if (activity.analysisPanel != null && activity.analysisPanel.getVisibility() == View.GONE) {
			activity.resetAnalysis();
			activity.squareMarks.clear();
			activity.arrowMarks.clear();
		}
		
		if (activity.loopMode) {	// bucle
			activity.loopRunning = false;
		}
		
		activity.resetBoard();

		return true;
	}
}
