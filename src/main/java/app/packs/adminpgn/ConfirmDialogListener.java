/*
 * Confirm button of the game filter dialog: copies the header text fields into the activity's
 * filter fields, derives a result string and a numeric round, switches filtering on, halts any
 * running analysis and reloads the game list with LoadGameTask. Every filter value is assigned
 * before the reload task is started, so all criteria are in place when it begins.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Locale;

final class ConfirmDialogListener implements View.OnClickListener {

	final PrincipalActivity activity;
	private final EditText whiteNameField;
	private final EditText blackNameField;
	private final EditText eventField;
	private final EditText siteField;
	private final EditText ecoField;
	private final EditText roundField;
	private final EditText dateField;
	private final CheckBox resultCheckBox;
	private final RadioButton whiteWinRadio;
	private final RadioButton drawRadio;
	private final RadioButton blackWinRadio;
	private final Dialog dialog;

	ConfirmDialogListener(PrincipalActivity activity, EditText whiteNameField, EditText blackNameField, EditText eventField, EditText siteField, EditText ecoField, EditText roundField, EditText dateField, CheckBox resultCheckBox, RadioButton whiteWinRadio, RadioButton drawRadio, RadioButton blackWinRadio, Dialog dialog) {
		this.activity = activity;
		this.whiteNameField = whiteNameField;
		this.blackNameField = blackNameField;
		this.eventField = eventField;
		this.siteField = siteField;
		this.ecoField = ecoField;
		this.roundField = roundField;
		this.dateField = dateField;
		this.resultCheckBox = resultCheckBox;
		this.whiteWinRadio = whiteWinRadio;
		this.drawRadio = drawRadio;
		this.blackWinRadio = blackWinRadio;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		activity.filterWhite = whiteNameField.getText().toString();
		activity.filterBlack = blackNameField.getText().toString();
		activity.filterEvent = eventField.getText().toString();
		activity.filterSite = siteField.getText().toString();
		// The ECO code is upper-cased with Locale.ENGLISH, so "b20" becomes "B20" on every device;
		// a locale such as Turkish would otherwise map "i" to a dotted capital.
		activity.filterEco = ecoField.getText().toString().toUpperCase(Locale.ENGLISH);
		activity.filterRound = roundField.getText().toString();
		activity.filterDate = dateField.getText().toString();
		// With the result box ticked the value starts as "*" and is replaced by whichever radio is
		// checked: white win "1-0", draw "1/2-1/2", black win "0-1"; if none is checked "*"
		// remains. An unticked box stores an empty string.
		if (resultCheckBox.isChecked()) {
			activity.filterResult = "*";
			if (whiteWinRadio.isChecked()) {
				activity.filterResult = "1-0";
			} else {
				if (drawRadio.isChecked()) {
					activity.filterResult = "1/2-1/2";
				} else {
					if (blackWinRadio.isChecked()) {
						activity.filterResult = "0-1";
					}
				}
			}
		} else {
			activity.filterResult = "";
		}
		// Blank or whitespace-only round text gives round number 0, the same value that
		// unparseable text gets below.
		if (activity.filterRound.trim().equals("")) {
			activity.filterRoundNumber = 0;
		} else {
			// Integer.parseInt takes the trimmed text the check above tests, so " 3" gives 3. A round
			// that is no whole number, such as "1.2" or "R3", gives 0 and is matched as text.
			try {
				activity.filterRoundNumber = Integer.parseInt(roundField.getText().toString().trim());
			} catch (NumberFormatException e) {
				activity.filterRoundNumber = 0;
			}
		}
		dialog.dismiss();
		activity.filterEnabled = true;
		// Analysis is halted before the reload, and engineStopped is set only when analysis was
		// actually running.
		if (activity.analyzing) {
			activity.stopAnalysis();
			activity.engineStopped = true;
		}
		new LoadGameTask(activity).execute();
	}
}
