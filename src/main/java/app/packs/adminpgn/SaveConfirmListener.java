/*
 * Save confirmation: dismisses first, then refuses with a message while comments are shown and
 * non-empty, and otherwise sets saveFormat to pgn and calls saveGame.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class SaveConfirmListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    SaveConfirmListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int elec) {
        dialog.dismiss();
        // With comments hidden, saving goes ahead even if commentedMovesText holds text.
        if (this.activity.showComments && !this.activity.commentedMovesText.equals("")) {
            this.activity.showMessage(this.activity.getString(R.string.rec_no_guardar_con_coments), true);
        } else {
            this.activity.saveFormat = "pgn";
            this.activity.saveGame();
        }
    }
}
