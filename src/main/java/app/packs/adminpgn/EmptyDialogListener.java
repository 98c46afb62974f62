/*
 * Dialog click listener with an empty onClick; the activity reference it stores is never read.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class EmptyDialogListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    EmptyDialogListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
