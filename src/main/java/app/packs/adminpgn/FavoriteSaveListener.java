/*
 * Saves the current game as a favourite when moveList has more than one entry. It hands the
 * movetext, passed through cleanMoves and given a result, to appendGameToFile for fav1.pgn in
 * appDirectory. It then renames any existing fav.pgn to fav.pgn.back and shows a toast. With one
 * entry or fewer the click does nothing.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

final class FavoriteSaveListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    FavoriteSaveListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int elec) {
        if (this.activity.moveList.size() > 1) {
            String gameText = PrincipalActivity.cleanMoves(this.activity.movesText);
            // The header result is used unless it is empty or equals defaultResult, in which case
            // defaultResult is used. Either way one space joins it to the trimmed moves, so "1. e4
            // e5 " with result "1-0" becomes "1. e4 e5 1-0".
            if (!this.activity.gameHeader.result.equals("") && !this.activity.gameHeader.result.equals(this.activity.defaultResult)) {
                gameText = new StringBuilder(String.valueOf(gameText.trim())).append(" ").append(this.activity.gameHeader.result).toString();
            } else {
                gameText = new StringBuilder(String.valueOf(gameText.trim())).append(" ").append(this.activity.defaultResult).toString();
            }
            this.activity.fileHelper.appendGameToFile(new StringBuilder(String.valueOf(this.activity.appDirectory)).append("/fav1.pgn").toString(), gameText, true);
            File fichOld = new File(new StringBuilder(String.valueOf(this.activity.appDirectory)).append("/fav.pgn").toString());
            File newFich = new File(new StringBuilder(String.valueOf(this.activity.appDirectory)).append("/fav.pgn.back").toString());
            // An existing fav.pgn is renamed to fav.pgn.back.
            if (fichOld.exists()) {
                fichOld.renameTo(newFich);
                Toast.makeText(this.activity, this.activity.getString(R.string.rec_fav_ren), Toast.LENGTH_LONG).show();
            }
        }
    }
}
