package app.packs.adminpgn;

import android.content.DialogInterface;

final class SaveListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    SaveListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Saving is refused while comments are shown and non-empty. Otherwise the format is set to
        // pgn before saveGame runs.
        if (this.activity.showComments && !this.activity.commentedMovesText.equals("")) {
            this.activity.showMessage(this.activity.getString(R.string.rec_no_guardar_con_coments), true);
        } else {
            this.activity.saveFormat = "pgn";
            this.activity.saveGame();
        }
    }
}
