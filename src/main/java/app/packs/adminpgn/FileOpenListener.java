/*
 * Confirm handler that writes the current game or position to the chosen path, dispatching on the
 * activity's fileType: "vfen" saves a variant FEN, "pgn" appends the game and refreshes the title
 * views, "fen" saves a FEN. prepareForChange and resetTransientState run first. In each branch the
 * path becomes the current file only when the game list holds at most one entry, and pendingSave
 * is cleared at the end for every type.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

import java.io.File;

final class FileOpenListener implements DialogInterface.OnClickListener {

	final PrincipalActivity activity;
	private final String path;

	FileOpenListener(PrincipalActivity activity, String path) {
		this.activity = activity;
		this.path = path;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		int nPartidas;
		activity.prepareForChange();
		activity.resetTransientState();
		if (activity.fileType.equals("vfen")) {
			activity.saveVariantFen(path);
			nPartidas = activity.gameListAdapter.items.size();
			if (nPartidas <= 1) activity.currentFilePath = path;
		} else {
			if (activity.fileType.equals("pgn")) {
				String gameText = PrincipalActivity.cleanMoves(activity.movesText);
				// The stored result is appended unless it is empty or equal to the default result,
				// in which case the default is used; e.g. result "1-0" with default "*" ends the
				// text with " 1-0", an empty result with " *".
				if (!(activity.gameHeader.result.equals("") || activity.gameHeader.result.equals(activity.defaultResult))) {
					gameText = gameText.trim() + " " + activity.gameHeader.result;
				} else {
					gameText = gameText.trim() + " " + activity.defaultResult;
				}
				activity.fileHelper.appendGameToFile(path, gameText, false);
				String result = activity.gameHeader.result;
				// Code point 189 is the one-half sign, so a draw is shown as "½-½".
				if (result.equals("1/2-1/2")) result = (char)189 + "-" + (char)189;
				activity.fullTitleText.setText(" " + activity.gameHeader.white + " (" + result + ") " + activity.gameHeader.black);
				String nameWhite = activity.gameHeader.white;
				// A name of maxNameLength characters or more is cut to maxNameLength - 1; e.g.
				// with a limit of 10, "Abcdefghij" shows as "Abcdefghi" in the short title, while
				// the full title keeps the whole name.
				if (activity.gameHeader.white.length() >= activity.maxNameLength) nameWhite = activity.gameHeader.white.substring(0, activity.maxNameLength - 1);
				String nameBlack = activity.gameHeader.black;
				if (activity.gameHeader.black.length() >= activity.maxNameLength) nameBlack = activity.gameHeader.black.substring(0, activity.maxNameLength - 1);
				activity.titleText.setText(" " + nameWhite + " (" + result + ") " + nameBlack);
				File fichero = new File(path);
				// The folder of the saved file becomes the PGN directory when it is a directory.
				if (fichero.getParentFile().isDirectory()) activity.pgnDirectory = fichero.getParentFile();
				nPartidas = activity.gameListAdapter.items.size();
				if (nPartidas <= 1) activity.currentFilePath = path;
				activity.unsavedChanges = false;
				activity.pendingSave = false;
			} else if (activity.fileType.equals("fen")) {
				activity.saveFen(path);
				nPartidas = activity.gameListAdapter.items.size();
				if (nPartidas <= 1) activity.currentFilePath = path;
			}
		}
		activity.pendingSave = false;
		dialog.dismiss();
	}
}
