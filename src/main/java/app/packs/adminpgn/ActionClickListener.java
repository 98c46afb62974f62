/*
 * Forwards a positive click on a confirmation dialog to the activity's performConfirmedAction,
 * whatever button index was reported.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class ActionClickListener implements DialogInterface.OnClickListener {
	final PrincipalActivity activity;
	

	ActionClickListener(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.performConfirmedAction();
	}
}
