/*
 * Dialog click listener that holds the main activity but does nothing when clicked, whatever
 * button or index.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    CancelListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int elec) {
    }
}
