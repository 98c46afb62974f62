package app.packs.adminpgn;

import android.content.DialogInterface;

/**
 * Cuts editedMoves from startIndex through endIndex inclusive, e.g. 4 and 9 remove six characters.
 */
final class RemoveTagListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final int startIndex;
    private final int endIndex;

    RemoveTagListener(PrincipalActivity activity, int startIndex, int endIndex) {
        this.activity = activity;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The undo state is stored before the cut, so undo restores the text with the tag.
        if (!this.activity.commentedMovesText.equals("")) {
            this.activity.undoMoves = this.activity.commentedMovesText;
        } else if (!this.activity.movesText.equals("")) {
            this.activity.undoMoves = this.activity.movesText;
        }
        String auxJugadas1 = this.activity.commentedMovesText.substring(0, this.startIndex);
        // endIndex must be below the length of editedMoves, or substring throws.
        String auxJugadas2 = this.activity.commentedMovesText.substring(this.endIndex + 1);
        String auxJugadas = new StringBuilder(String.valueOf(auxJugadas1)).append(auxJugadas2).toString();
        PrincipalActivity.reloadMovetext(this.activity, auxJugadas, false, false);
        this.activity.unsavedChanges = true;
    }
}
