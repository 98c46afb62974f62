/*
 * Dialog key handler: the back key clears the activity's current file path and dismisses the
 * dialog, consuming the event; any other key is returned unhandled.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {

	final PrincipalActivity activity;

	BackKeyListener(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface interfaz, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activity.currentFilePath = "";
			interfaz.dismiss();
			return true;
		}
		return false;
	}
}
