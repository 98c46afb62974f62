/*
 * Dialog button handler that explicitly dismisses the dialog it is attached to and changes no
 * activity state.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class DismissDialogListener3 implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    DismissDialogListener3(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
