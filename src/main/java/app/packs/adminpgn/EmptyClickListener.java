/*
 * Dialog click listener that keeps the main activity but takes no action on any click.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    EmptyClickListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
