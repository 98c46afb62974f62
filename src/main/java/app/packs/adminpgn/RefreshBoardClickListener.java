/*
 * Dialog button that ends board editing. It restores the panels and bars that the options allow,
 * hides the annotation views, copies initialBoard back into board, reloads the board view and
 * refreshes the move list and info.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.view.View;

final class RefreshBoardClickListener implements android.content.DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    RefreshBoardClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The game list shows again only when it is enabled and gameListState is 1.
        if (activity.showGameList && activity.gameListState == 1) activity.gameListView.setVisibility(View.VISIBLE);
        activity.annotationTextView.setVisibility(View.GONE);
        activity.annotationPanel.setVisibility(View.GONE);
        // the title, the moves text and the notes hidden by NewGameDialogListener show again
        activity.gamePanel.setVisibility(View.VISIBLE);
        activity.notationScroll.setVisibility(View.VISIBLE);
        activity.notesPanel.setVisibility(View.VISIBLE);
        if (activity.showExtraButtons) activity.buttonBar.setVisibility(View.VISIBLE);
        if (activity.showNavigation) activity.navigationBar.setVisibility(View.VISIBLE);
        if (activity.showEngineBar) {
            activity.engineBar.setVisibility(View.VISIBLE);
            activity.controlsPanel.setVisibility(View.VISIBLE);
        }
        activity.restorePosition();
        // Copies the 8x8 array cell by cell, so board keeps its own row arrays rather than sharing
        // those of initialBoard.
        for (int j = 0; j < 8; j++) {
            for (int k = 0; k < 8; k++) activity.board[j][k] = activity.initialBoard[j][k];

        }

        // The view is loaded from the restored board and then invalidated so that it redraws.
        ChessBoardView.loadBoard(activity.boardView, activity.board);
        activity.boardView.invalidate();
        activity.refreshMoveList();
        activity.updateInfo();
        // Editing is switched off both in the activity flag and in the board view's own flag.
        activity.editingBoard = false;
        activity.boardView.setEditarTableroView(false);
    }
}
