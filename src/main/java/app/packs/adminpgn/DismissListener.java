package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class DismissListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    DismissListener(PrincipalActivity paramPrincipalActivity, Dialog paramDialog) {
        this.activity = paramPrincipalActivity;
        this.dialog = paramDialog;
    }

    @Override
    public final void onClick(View paramView) {
        // Closes the dialog only; no activity state changes.
        this.dialog.dismiss();
    }
}
