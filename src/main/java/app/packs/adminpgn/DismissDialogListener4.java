/*
 * Dismisses the dialog whose button was pressed; the held activity plays no part in the click.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class DismissDialogListener4 implements DialogInterface.OnClickListener {
	final PrincipalActivity activity;

	DismissDialogListener4(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
