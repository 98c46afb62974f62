package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    DismissDialogListener(PrincipalActivity paramPrincipalActivity, Dialog paramDialog) {
        this.activity = paramPrincipalActivity;
        this.dialog = paramDialog;
    }

    @Override
    public final void onClick(View paramView) {
        // Dismisses the dialog first, then notifies the activity through its static hook.
        this.dialog.dismiss();
        PrincipalActivity.rateNow(activity);
    }
}
