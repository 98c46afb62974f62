/*
 * Runs the file-menu action fixed at construction by option, whichever dialog item was clicked.
 * Options 1 and 5 open the explorer activity with request code 100 and are told apart by the
 * cla_OpcMenuArchivo extra and the file type. Option 2 opens the openings screen with code 2200,
 * option 7 downloads the configured URL or reopens the last file, and other options do nothing.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.content.Intent;

final class MenuClickListener4 implements DialogInterface.OnClickListener {
	final PrincipalActivity activity;
	private final int option;

	MenuClickListener4(PrincipalActivity activity, int option) {
		this.activity = activity;
		this.option = option;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		switch (option) {
		case 0:
			activity.openFile();
			break;
		case 1:
			// All game filters are cleared before browsing for a PGN file, so no earlier filter
			// values carry into the new browse.
			activity.lastDirectory = activity.pgnDirectory;
			activity.fileType = "pgn";
			activity.filterWhite = "";
			activity.filterBlack = "";
			activity.filterEvent = "";
			activity.filterSite = "";
			activity.filterDate = "";
			activity.filterRound = "";
			activity.filterResult = "";
			activity.filterEco = "";
			Intent intent = new Intent(activity, ExplorerActivity.class);
			intent.putExtra("cla_OpcMenuArchivo", 1); // TipoAccion
			intent.putExtra("cla_sPath", activity.pgnDirectory.getPath());
			intent.putExtra("cla_sNomFichero", "");
			intent.putExtra("cla_sTipoFichero", activity.fileType);
			activity.startActivityForResult(intent, 100);
			break;
		case 2:
			Intent openingsIntent = new Intent(activity, AperturasActivity.class);	
			openingsIntent.putExtra("cla_sVarFavoritas", activity.favoriteVariations);
			activity.startActivityForResult(openingsIntent, 2200);
			break;
		case 5:
			if (activity.gameListAdapter.items.size() > 0)
				activity.showFenListDialog();
			else {
				activity.fileType = "fen";
				activity.lastDirectory = activity.fenDirectory;
				Intent fenIntent = new Intent(activity, ExplorerActivity.class);
				fenIntent.putExtra("cla_OpcMenuArchivo", 5); // TipoAccion
				fenIntent.putExtra("cla_sPath", activity.fenDirectory.getPath());
				fenIntent.putExtra("cla_sNomFichero", "");
				fenIntent.putExtra("cla_sTipoFichero", activity.fileType);
				activity.startActivityForResult(fenIntent, 100);
			}
			break;
		case 7:
			if (!activity.downloadUrl.equals("")) {
				if (PrincipalActivity.isOnline(activity)) {
					// Clearing openedFilePath makes DownloadTask's finishing step see a different
					// path, so it opens the downloaded file from the start and resets the game
					// list position instead of reloading the current game.
					activity.openedFilePath = "";
					// Descargar fichero PGN
					DownloadTask task = new DownloadTask(activity, activity);
					task.execute(new String[] { activity.downloadUrl });
				} else {
					activity.showMessage("Connection Offline", true);
				}

			} else {
				String ultNombreFich = activity.preferences.getString("cla_NomFichAbierto", "");
				if (!ultNombreFich.equals(""))
					activity.openPgnFile(ultNombreFich);
				else
					activity.showMessage(activity.getString(R.string.rec_nombre_fichero_vacio), true);
			}
			break;
		default:
			break;
		}
	}
}
