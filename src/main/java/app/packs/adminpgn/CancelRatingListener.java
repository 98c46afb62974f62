/*
 * Closes the rating dialog on cancel, clearing the activity's rateDialogOpen flag before
 * dismissing and leaving the stored rating preference untouched.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class CancelRatingListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    CancelRatingListener(PrincipalActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.activity.rateDialogOpen = false;
        this.dialog.dismiss();
    }
}
