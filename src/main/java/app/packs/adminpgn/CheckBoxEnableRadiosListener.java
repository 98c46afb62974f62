/*
 * Enables three radio buttons while a check box is ticked and disables them while it is not,
 * re-evaluated on each click of the view this listener is attached to.
 */
package app.packs.adminpgn;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

final class CheckBoxEnableRadiosListener implements View.OnClickListener {

	final PrincipalActivity activity;
	private final CheckBox checkBox;
	private final RadioButton firstRadio;
	private final RadioButton secondRadio;
	private final RadioButton thirdRadio;

	CheckBoxEnableRadiosListener(PrincipalActivity activity, CheckBox checkBox, RadioButton firstRadio, RadioButton secondRadio, RadioButton thirdRadio) {
		this.activity = activity;
		this.checkBox = checkBox;
		this.firstRadio = firstRadio;
		this.secondRadio = secondRadio;
		this.thirdRadio = thirdRadio;
	}

	@Override
	public void onClick(View view) {
		// When the listener sits on the check box itself, Android toggles the box before onClick
		// runs, so the radios follow its new state; their checked state is never changed here.
		if (checkBox.isChecked()) {
			firstRadio.setEnabled(true);
			secondRadio.setEnabled(true);
			thirdRadio.setEnabled(true);
		} else {
			firstRadio.setEnabled(false);
			secondRadio.setEnabled(false);
			thirdRadio.setEnabled(false);
		}
	}
}
