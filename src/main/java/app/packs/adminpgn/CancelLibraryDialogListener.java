/*
 * Cancel handler for the library download dialog of main menu option 1. Its empty onClick leaves
 * AlertDialog's default dismissal as the button's only effect.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class CancelLibraryDialogListener implements DialogInterface.OnClickListener {
    final MainMenuClickListener owner;

    CancelLibraryDialogListener(MainMenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
