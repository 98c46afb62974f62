/*
 * Switches comment display from a two-item choice: index 0 turns comments on and index 1 turns
 * them off. The dialog is dismissed afterwards in every case. Turning comments on with annotations
 * present, and either no commented text or some inserted moves, discards all annotation, book,
 * inserted-move and marker data and reloads the game. Otherwise only the moves and board views are
 * refreshed.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class ModeToggleListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    ModeToggleListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        String rebuiltMovesText;
        switch (which) {
            case 0:
                if (!activity.annotations.isEmpty()) {
                    if (!activity.showComments) {
                        activity.showComments = true;
                        // A reload is needed when there is no commented text yet or when moves
                        // were inserted; otherwise the existing text is just redrawn.
                        if (activity.commentedMovesText.equals("") || !activity.insertedMoves.isEmpty()) {
                            rebuiltMovesText = "";
                            if (!activity.insertedMoves.isEmpty()) {
                                // Before rebuilding, the current text is kept as
                                // previousMovesText, preferring the commented text, so the action
                                // menu's restore item can reload it.
                                if (!activity.commentedMovesText.equals(""))
                                    activity.previousMovesText = activity.commentedMovesText;
                                else if (!activity.movesText.equals(""))
                                    activity.previousMovesText = activity.movesText;
                                rebuiltMovesText = activity.rebuildMovesText();
                            }
                            // Every paired map and key list is cleared together, so none keeps
                            // entries for the discarded text. The book and comment views are
                            // blanked too.
                            activity.annotations.clear();
                            activity.annotationKeys.clear();
                            activity.bookTextView.setText("");
                            activity.bookText = "";
                            activity.insertedMoves.clear();
                            activity.insertedMoveKeys.clear();
                            activity.bookTexts.clear();
                            activity.bookTextKeys.clear();
                            activity.markers.clear();
                            activity.markerKeys.clear();
                            activity.commentView.setText("");
                            activity.commentText = "";
                            // With no rebuilt text, the game reloads from the commented text when
                            // present, else from the plain moves. A rebuilt text counts as an edit
                            // and marks the game unsaved.
                            if (rebuiltMovesText.equals("")) {
                                if (activity.commentedMovesText.equals(""))
                                    activity.loadGame(activity.movesText, false, false);
                                else
                                    activity.loadGame(activity.commentedMovesText, false, false);
                            } else {
                                activity.loadGame(rebuiltMovesText, false, false);
                                activity.editCount++;
                                activity.unsavedChanges = true;
                            }
                        } else {
                            activity.updateMovesView();
                            activity.updateBoardView();
                        }
                    }
                } else if (!activity.showComments) {
                    activity.showComments = true;
                    activity.updateMovesView();
                    activity.updateBoardView();
                }
                break;
            case 1:
                if (activity.showComments) {
                    activity.showComments = false;
                    activity.updateMovesView();
                    activity.updateBoardView();
                }
                break;
        }
        dialog.dismiss();
    }
}
