/*
 * Closes the given dialog and does nothing else, unlike CancelRatingListener, which also clears
 * rateDialogOpen.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class DismissListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    DismissListener(PrincipalActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
