package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    DismissDialogListener(PrincipalActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Dismisses the dialog first, then rateNow opens the store page and stops asking.
        this.dialog.dismiss();
        PrincipalActivity.rateNow(activity);
    }
}
