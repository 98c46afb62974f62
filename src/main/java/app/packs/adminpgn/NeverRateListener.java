/*
 * Handles the never-rate button: clears rateDialogOpen, stores cla_MostrarValorarApp as false with
 * a synchronous commit so the choice survives restarts, clears showRateDialog for the running
 * session, then dismisses the dialog.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class NeverRateListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Dialog dialog;

    NeverRateListener(PrincipalActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.activity.rateDialogOpen = false;
        this.activity.preferencesEditor.putBoolean("cla_MostrarValorarApp", false);
        this.activity.preferencesEditor.commit();
        this.activity.showRateDialog = false;
        this.dialog.dismiss();
    }
}
