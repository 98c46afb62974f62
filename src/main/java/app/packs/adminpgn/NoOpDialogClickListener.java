/*
 * Dialog button handler with an empty body; the button's default behaviour is the only effect of a
 * click.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    NoOpDialogClickListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface i, int id) {
    }
}
