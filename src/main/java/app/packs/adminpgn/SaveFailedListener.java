/*
 * Dialog button that shows the rec_fichero_no_guardado string as a long toast and dismisses the
 * dialog.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.widget.Toast;

final class SaveFailedListener implements DialogInterface.OnClickListener {

	final PrincipalActivity activity;

	SaveFailedListener(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.rec_fichero_no_guardado), Toast.LENGTH_LONG).show();
		dialog.dismiss();
	}
}
