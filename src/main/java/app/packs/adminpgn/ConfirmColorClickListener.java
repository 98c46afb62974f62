/*
 * Dialog OK handler that passes the activity's edited colour, as left by the dialog's controls
 * such as DefaultColorClickListener, to applyColor.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

/**
 * OK of the manual colour dialog: saves the edited colour for the chosen row.
 */
final class ConfirmColorClickListener implements DialogInterface.OnClickListener {
    final ColoresActivity activity;

    ConfirmColorClickListener(ColoresActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // currentColor is read at click time, so edits made after this listener was built are
        // included.
        activity.applyColor(activity.currentColor);
    }
}
