/*
 * Positive-button handler of the help dialog; it only dismisses the dialog and never reads its
 * owner field.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class DismissListener2 implements DialogInterface.OnClickListener {
    final MenuClickListener owner;

    DismissListener2(MenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
