/*
 * Responds to a dialog's check toggle by updating the activity's optionChecked flag and refreshing
 * options, and dismisses the dialog in every case.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.widget.CompoundButton;

final class RatingToggleListener implements CompoundButton.OnCheckedChangeListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    RatingToggleListener(PrincipalActivity paramPrincipalActivity, Dialog paramDialog) {
        this.activity = paramPrincipalActivity;
        this.dialog = paramDialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
        // Unchecking acts only if optionChecked was set: it clears it and shows a thanks message
        // ending in "!".
        if (!paramBoolean) {
            if (this.activity.optionChecked) {
                this.activity.optionChecked = false;
                this.activity.showMessage(new StringBuilder(String.valueOf(activity.getString(R.string.rec_gracias))).append("!").toString(), true);
                this.activity.refreshOptions();
            }
        } else if (PrincipalActivity.canCheckOption(this.activity)) {
            this.activity.optionChecked = true;
            this.activity.refreshOptions();
        }
        this.dialog.dismiss();
    }
}
