/*
 * Dialog button handler that stores -1 as the activity's remembered choice when the check box is
 * ticked, then closes the dialog; an unticked box leaves the previous choice untouched.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

final class ColorChoiceListener implements View.OnClickListener {

	final PrincipalActivity activity;
	private final CheckBox checkBox;
	private final Dialog dialog;

	ColorChoiceListener(PrincipalActivity activity, CheckBox checkBox, Dialog dialog) {
		this.activity = activity;
		this.checkBox = checkBox;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		if (checkBox.isChecked()) {
			activity.rememberedChoice = -1;
		}
		dialog.dismiss();
	}
}
