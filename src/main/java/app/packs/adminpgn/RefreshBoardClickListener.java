package app.packs.adminpgn;

import android.content.DialogInterface;

/**
 * Dialog button that leaves board editing. It restores the panels, calls restorePosition, copies
 * initialBoard back into board and redraws.
 */
final class RefreshBoardClickListener implements android.content.DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    RefreshBoardClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (activity.showGameList && activity.gameListState == 1) activity.gameListView.setVisibility(0);
        activity.annotationTextView.setVisibility(8);
        activity.annotationPanel.setVisibility(8);
        // the title, the moves text and the notes hidden by NewGameDialogListener show again
        activity.gamePanel.setVisibility(0);
        activity.notationScroll.setVisibility(0);
        activity.notesPanel.setVisibility(0);
        if (activity.showExtraButtons) activity.buttonBar.setVisibility(0);
        if (activity.showNavigation) activity.navigationBar.setVisibility(0);
        if (activity.showEngineBar) {
            activity.engineBar.setVisibility(0);
            activity.controlsPanel.setVisibility(0);
        }
        activity.restorePosition();
        // This copy comes after restorePosition, and the result is handed to boardView before
        // invalidate() redraws it.
        for (int j = 0; j < 8; j++) {
            for (int k = 0; k < 8; k++) activity.board[j][k] = activity.initialBoard[j][k];

        }

        ChessBoardView.loadBoard(activity.boardView, activity.board);
        activity.boardView.invalidate();
        activity.refreshMoveList();
        activity.updateInfo();
        activity.editingBoard = false;
        activity.boardView.setEditarTableroView(false);
    }
}
