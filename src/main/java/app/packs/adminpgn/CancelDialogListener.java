/*
 * Cancel button of the filter dialog: closes it, switches filtering off, halts any running
 * analysis, then reloads the game list through LoadGameTask with no filter applied.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class CancelDialogListener implements View.OnClickListener {

	final PrincipalActivity activity;
	private final Dialog dialog;

	CancelDialogListener(PrincipalActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		activity.filterEnabled = false;
		if (activity.analyzing) {
			activity.stopAnalysis();
			activity.engineStopped = true;
		}
		new LoadGameTask(activity).execute();
	}
}
