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
        if (!this.activity.editedMoves.equals("")) {
            this.activity.undoMoves = this.activity.editedMoves;
        } else if (!this.activity.shownMoves.equals("")) {
            this.activity.undoMoves = this.activity.shownMoves;
        }
        String auxJugadas1 = this.activity.editedMoves.substring(0, this.startIndex);
        // endIndex must be below the length of editedMoves, or substring throws.
        String auxJugadas2 = this.activity.editedMoves.substring(this.endIndex + 1);
        String auxJugadas = new StringBuilder(String.valueOf(auxJugadas1)).append(auxJugadas2).toString();
        PrincipalActivity.access$9600(this.activity, auxJugadas, false, false);
        this.activity.gameModified = true;
    }
}
