/*
 * Dialog choice that opens ExplorerActivity on the FEN directory: it sets the file type to "fen",
 * records that directory as the last one used, passes path, an empty file name and the type as
 * extras, and starts the explorer for a result.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.content.Intent;

final class ExplorerOpenListener implements DialogInterface.OnClickListener {

	final PrincipalActivity activity;

	ExplorerOpenListener(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface interfaz, int i) {
		interfaz.dismiss();
		activity.fileType = "fen";
		activity.lastDirectory = activity.fenDirectory;
		Intent intent = new Intent(activity, ExplorerActivity.class);
		intent.putExtra("cla_OpcMenuArchivo", 5);
		intent.putExtra("cla_sPath", activity.fenDirectory.getPath());
		intent.putExtra("cla_sNomFichero", "");
		intent.putExtra("cla_sTipoFichero", activity.fileType);
		// Request code 100 is what the activity's onActivityResult receives when the explorer
		// returns.
		activity.startActivityForResult(intent, 100);
	}
}
