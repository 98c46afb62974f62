package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class CancelRatingListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    CancelRatingListener(PrincipalActivity paramPrincipalActivity, Dialog paramDialog) {
        this.activity = paramPrincipalActivity;
        this.dialog = paramDialog;
    }

    @Override
    public final void onClick(View paramView) {
        // Unlike NeverRateListener, this leaves showRateDialog and the saved preference unchanged.
        this.activity.rateDialogOpen = false;
        this.dialog.dismiss();
    }
}
