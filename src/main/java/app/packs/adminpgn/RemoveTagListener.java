/*
 * Confirm handler that removes a range from commentedMovesText and reloads the remainder through
 * reloadMovetext. Before cutting it copies commentedMovesText, or movesText if that is empty, into
 * undoMoves, and afterwards it sets unsavedChanges.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

/**
 * Cuts commentedMovesText from startIndex through endIndex inclusive, e.g. 4 and 9 remove six characters.
 */
final class RemoveTagListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    /**
     * startIndex must lie from 0 to endIndex + 1; a value equal to endIndex + 1 removes nothing.
     */
    private final int startIndex;
    private final int endIndex;

    RemoveTagListener(PrincipalActivity activity, int startIndex, int endIndex) {
        this.activity = activity;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // If both texts are empty, undoMoves is left as it was.
        if (!this.activity.commentedMovesText.equals("")) {
            this.activity.undoMoves = this.activity.commentedMovesText;
        } else if (!this.activity.movesText.equals("")) {
            this.activity.undoMoves = this.activity.movesText;
        }
        String before = this.activity.commentedMovesText.substring(0, this.startIndex);
        // endIndex must be below the length of commentedMovesText, or substring throws.
        String after = this.activity.commentedMovesText.substring(this.endIndex + 1);
        PrincipalActivity.reloadMovetext(this.activity, before + after, false, false);
        this.activity.unsavedChanges = true;
    }
}
