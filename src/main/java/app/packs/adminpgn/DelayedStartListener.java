/*
 * Dialog button that starts engine play: closes the dialog, remembers choice 1 if the box is
 * ticked, sets pending action 26 and the playing flag, then runs the pending action 50 ms later
 * through DelayedStartRunnable.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

final class DelayedStartListener implements View.OnClickListener {

	final PrincipalActivity activity;
	private final Dialog dialog;
	private final CheckBox checkBox;

	DelayedStartListener(PrincipalActivity activity, Dialog dialog, CheckBox checkBox) {
		this.activity = activity;
		this.dialog = dialog;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		if (checkBox.isChecked()) {
			activity.rememberedChoice = 1;
		}
		activity.pendingAction = 26;
		activity.playingEngine = true;
		// new Handler() binds to the looper of the clicking thread, so the delayed
		// runPendingAction call runs on the UI thread.
		new Handler().postDelayed(new DelayedStartRunnable(this), 50);
	}
}
