package app.packs.adminpgn;

import android.content.DialogInterface;

/**
 * Passes the index fixed at construction to goToListRow, whichever button was pressed.
 */
final class IndexedClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final int index;

    IndexedClickListener(PrincipalActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrincipalActivity.goToListRow(this.activity, this.index);
    }
}
