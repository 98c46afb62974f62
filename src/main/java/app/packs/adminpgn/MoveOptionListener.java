/*
 * Handles the option list for the move text given at construction. After dismissing, it copies
 * commentedMovesText, or movesText if that is empty, into undoMoves, then runs choice 0 to 3;
 * other indexes do nothing.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class MoveOptionListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final String text;

    MoveOptionListener(PrincipalActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // With both texts empty, undoMoves keeps its old value.
        if (!this.activity.commentedMovesText.equals("")) {
            this.activity.undoMoves = this.activity.commentedMovesText;
        } else if (!this.activity.movesText.equals("")) {
            this.activity.undoMoves = this.activity.movesText;
        }
        switch (which) {
            case 0:
                // Deleting the following moves goes ahead when there are no comments or they are
                // shown; hidden comments only bring a prompt to show them.
                if ((!this.activity.commentedMovesText.equals("") && this.activity.showComments) || this.activity.commentedMovesText.equals("")) {
                    PrincipalActivity.confirmDeleteFollowingMoves(this.activity, this.text);
                    return;
                }
                this.activity.showMessage("Sel. " + this.activity.getString(R.string.rec_mostrar_coments), true);
                return;
            case 1:
                PrincipalActivity.deleteOrPromoteVariation(this.activity, this.text, 1);
                return;
            case 2:
                PrincipalActivity.deleteOrPromoteVariation(this.activity, this.text, 2);
                return;
            case 3:
                // Annotation needs freeUses below 3 and comments shown; from 3 on, the
                // rec_opcion_no_libre message wins even with comments hidden. MoveInsertListener
                // raises freeUses by one per insertion.
                if (this.activity.freeUses < 3 && this.activity.showComments) {
                    PrincipalActivity.showAnnotationDialog(this.activity, this.text);
                    return;
                } else if (this.activity.freeUses >= 3) {
                    this.activity.showMessage(new StringBuilder(String.valueOf(this.activity.getString(R.string.rec_opcion_no_libre))).append("  test").toString(), true);
                    return;
                } else if (!this.activity.showComments) {
                    this.activity.showMessage("Sel. " + this.activity.getString(R.string.rec_mostrar_coments), true);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }
}
