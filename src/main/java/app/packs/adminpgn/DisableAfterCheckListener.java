/*
 * Dialog button handler that turns off the fifth notice for the running activity when the dialog's
 * checkbox is ticked; nothing is saved to preferences.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class DisableAfterCheckListener implements DialogInterface.OnClickListener {
	final PrincipalActivity activity;
	private final CheckBox checkBox;
	
	DisableAfterCheckListener(PrincipalActivity activity, CheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		if (checkBox.isChecked())
			activity.showFifthNotice = false;
	}
}
