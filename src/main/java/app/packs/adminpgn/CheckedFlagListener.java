/*
 * Copies a check box's ticked state into the activity's filterOption flag on each click, so the
 * flag reflects the box as of the latest click.
 */
package app.packs.adminpgn;

import android.view.View;
import android.widget.CheckBox;

final class CheckedFlagListener implements View.OnClickListener {

	final PrincipalActivity activity;
	private final CheckBox checkBox;

	CheckedFlagListener(PrincipalActivity activity, CheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(View view) {
		if (checkBox.isChecked()) {
			activity.filterOption = true;
		} else {
			activity.filterOption = false;
		}
	}
}
