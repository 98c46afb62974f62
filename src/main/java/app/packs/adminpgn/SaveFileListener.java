/*
 * Save dialog handler that writes the current game to fileName as text. If the file exists and the
 * backup box is ticked it first copies the file with copiarArchivo, and a failed copy stops the
 * save. The body is either a commented game, refused while a variant is loaded, or the headers
 * plus formatted moves, taken from the variant when one exists and the variant box is ticked. On
 * success the title views are refreshed, the change flags cleared and interfaz.dismiss called; on
 * failure only a toast is shown.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;

final class SaveFileListener implements DialogInterface.OnClickListener {

	final PrincipalActivity activity;
	private final String fileName;
	private final CheckBox backupCheckBox;
	private final CheckBox commentCheckBox;
	private final CheckBox variantCheckBox;

	SaveFileListener(PrincipalActivity activity, String fileName, CheckBox backupCheckBox, CheckBox commentCheckBox, CheckBox variantCheckBox) {
		this.activity = activity;
		this.fileName = fileName;
		this.backupCheckBox = backupCheckBox;
		this.commentCheckBox = commentCheckBox;
		this.variantCheckBox = variantCheckBox;
	}

	@Override
	public void onClick(DialogInterface interfaz, int i) {
		// sw_ok starts true, so a new file or an unticked backup box goes straight to writing.
		boolean sw_ok = true;
		activity.prepareForChange();
		activity.resetTransientState();
		File fichero = new File(fileName);
		if (fichero.exists()) {
			if (backupCheckBox.isChecked()) {
				sw_ok = activity.copiarArchivo(fileName);
			}
			if (!sw_ok) {
				activity.showMessage("Backup not created", true);
			}
		}
		if (sw_ok) {
			String pgnText;
			if (commentCheckBox.isChecked()) {
				// Commented export needs an empty variantText; otherwise a message is shown and
				// sw_ok becomes false, which skips the write.
				if (activity.variantText.equals("")) {
					pgnText = activity.buildCommentedGame();
					sw_ok = activity.fileHelper.writeTextFile(fileName, pgnText, true);
				} else {
					activity.showMessage(activity.getString(R.string.rec_no_coment_variantes), true);
					sw_ok = false;
				}
			} else {
				pgnText = activity.getGameHeaders();
				String txtExport;
				if (!activity.variantText.equals("") && variantCheckBox.isChecked()) {
					txtExport = PrincipalActivity.prepareExportText(activity.variantMoves);
				} else {
					// With no moves the body is only the result: the stored one, or the default
					// when it is empty or equal to the default, e.g. " 1-0".
					if (activity.movesText.trim().equals("")) {
						txtExport = (!(activity.gameHeader.result.equals("") || activity.gameHeader.result.equals(activity.defaultResult))) ? " " + activity.gameHeader.result : " " + activity.defaultResult;
					} else {
						txtExport = PrincipalActivity.prepareExportText(PrincipalActivity.cleanMoves(activity.movesText));
					}
				}
				pgnText = pgnText + activity.formatMoves(txtExport);
				// Two CRLF pairs end the game text with a blank line.
				pgnText = pgnText + "\r\n\r\n";
				sw_ok = activity.fileHelper.writeTextFile(fileName, pgnText, true);
			}
		}
		if (!sw_ok) {
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.rec_fichero_no_guardado), Toast.LENGTH_LONG).show();
		} else {
			String result = activity.gameHeader.result;
			// Code point 189 is the one-half sign, so a draw title reads "½-½"; names of
			// maxNameLength characters or more are cut to maxNameLength - 1 in the short title.
			if (result.equals("1/2-1/2")) {
				result = (char)189 + "-" + (char)189;
			}
			activity.fullTitleText.setText(" " + activity.gameHeader.white + " (" + result + ") " + activity.gameHeader.black);
			String nameWhite = activity.gameHeader.white;
			if (activity.gameHeader.white.length() >= activity.maxNameLength) nameWhite = activity.gameHeader.white.substring(0, activity.maxNameLength - 1);
			String nameBlack = activity.gameHeader.black;
			if (activity.gameHeader.black.length() >= activity.maxNameLength) nameBlack = activity.gameHeader.black.substring(0, activity.maxNameLength - 1);
			activity.titleText.setText(" " + nameWhite + " (" + result + ") " + nameBlack);
			// fileName is taken as the current file only when the game list holds at most one
			// entry.
			if (activity.gameListAdapter.items.size() <= 1) {
				activity.currentFilePath = fileName;
			}
			activity.unsavedChanges = false;
			activity.pendingSave = false;
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.rec_fichero_guardado), Toast.LENGTH_SHORT).show();
			interfaz.dismiss();
		}
	}
}
