/*
 * Dialog button that starts a new, empty game. It clears the file path, the flags, the header
 * fields, the engine text, the comments, the game list and selection, and every move, variation
 * and board-marking list. It then rebuilds the FEN from initialFen with the move number set to 1,
 * copies initialBoard into board and seeds the position histories. Finally it shows the panels and
 * bars the options allow and leaves board editing.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.view.View;

import java.util.Arrays;

final class ResetBoardClickListener implements android.content.DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    ResetBoardClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.currentFilePath = "";
        activity.moveCounter = 0;
        activity.gameLoaded = false;
        activity.newGame = true;
        activity.variationDepth = 0;
        activity.variationMode = false;
        activity.gameFinished = false;
        activity.commentMode = false;
        activity.engineStopped = false;
        activity.annotationMode = false;
        activity.positionEdited = false;
        activity.titleText.setText("");
        activity.resultView.setText("");
        activity.commentView.setText("");
        activity.notesView.setText("");
        activity.bestMoveView.setText("");
        activity.bestMoveText = "";
        activity.engineLineView.setText("");
        activity.engineLineText = "";
        activity.analysisLines.clear();
        activity.engineOutput = "";
        activity.engineOutputView.setText("");
        activity.commentText = "";
        activity.moveComments.clear();
        // moveComments keeps one empty entry, which matches the first history entry added further
        // down.
        activity.moveComments.add("");
        activity.selectedMove = 0;
        activity.whiteName = "";
        activity.blackName = "";
        activity.eventName = "";
        activity.dateText = "";
        activity.resultText = "";
        activity.openingName = "";
        activity.ecoCode = "";
        activity.variationName = "";
        activity.pendingMove = "";
        // editPiece goes back to "v", the same value TextTouchListener falls back to.
        activity.editPiece = "v";
        activity.gameListAdapter.items.clear();
        activity.selectedGameNumber = -1;
        activity.selectedGameIndex = -1;
        // With listSource set to 1, NextMoveClickListener records selections in
        // selectedGameNumber.
        activity.listSource = 1;
        activity.filteredSelectedGame = -1;
        activity.filterText = "";
        activity.positionHistory.clear();
        activity.variantHistory.clear();
        activity.whiteMoves.clear();
        activity.blackMoves.clear();
        activity.moveTimes.clear();
        activity.clockTimes.clear();
        activity.moveSymbols.clear();
        activity.moveNumbers.clear();
        activity.variations.clear();
        activity.variationStarts.clear();
        activity.variationEnds.clear();
        activity.bookmarks.clear();
        activity.nags.clear();
        activity.arrowsFrom.clear();
        activity.arrowsTo.clear();
        activity.arrowColors.clear();
        activity.markedSquares.clear();
        activity.markColors.clear();
        activity.highlightedSquares.clear();
        activity.annotationSquares.clear();
        activity.annotationColors.clear();
        activity.unsavedChanges = false;
        activity.clockRunning = false;
        // This call runs only when the panel exists and is hidden.
        if (activity.controlsPanel != null && activity.controlsPanel.getVisibility() == View.GONE) activity.restoreOptionalPanel();
        activity.engineMoves.clear();
        activity.engineMoveItems.clear();
        activity.engineMoveScores.clear();
        activity.engineMoveLines.clear();
        activity.currentGame.moveNumber = "1";
        // startFen gets initialFen before the normalising step below, so it keeps its original
        // spacing.
        activity.currentGame.startFen = activity.initialFen;
        // Runs of spaces collapse to one, so split gives exactly one field per FEN part.
        // initialFen needs at least six fields, or the assignment to fenParts[5] throws.
        activity.initialFen = activity.initialFen.trim().replaceAll(" +", " ");
        String fenParts[] = activity.initialFen.split(" ");
        // restart the move number field of the FEN at 1
        fenParts[5] = "1";
        // Arrays.toString gives "[a, b, c]"; removing the commas leaves "[a b c]", and the
        // substring drops the brackets. For example, fields "... w - - 0 1" rejoin as "... w - - 0
        // 1".
        String joined = Arrays.toString(fenParts).replace(",", "");
        String fen = joined.substring(1, joined.length() - 1);
        activity.currentFen = fen;
        // currentFen and originalFen start out equal.
        activity.originalFen = fen;
        for (int j = 0; j < 8; j++) {
            for (int k = 0; k < 8; k++) activity.board[j][k] = activity.initialBoard[j][k];

        }

        // The histories are cleared again here and seeded with the start FEN prefixed by '|'.
        activity.positionHistory.clear();
        activity.positionHistory.add((new StringBuilder()).append("|").append(activity.currentFen).toString());
        activity.variantHistory.clear();
        activity.variantHistory.add((new StringBuilder()).append("|").append(activity.currentFen).toString());
        // When black is to move, one more entry goes into each of the two histories and into
        // moveComments, so all three lists have 2 entries.
        if (fenParts[1].equals("b")) {
            activity.positionHistory.add((new StringBuilder()).append("..|").append(activity.currentFen).toString());
            activity.variantHistory.add((new StringBuilder()).append("..|").append(activity.currentFen).toString());
            activity.moveComments.add("");
        }
        // Each bar is shown only when its option is enabled.
        if (activity.showGameList && activity.gameListState == 1) activity.gameListView.setVisibility(View.VISIBLE);
        activity.annotationTextView.setVisibility(View.GONE);
        activity.annotationPanel.setVisibility(View.GONE);
        // the title, the moves text and the notes hidden by NewGameDialogListener show again
        activity.gamePanel.setVisibility(View.VISIBLE);
        activity.notationScroll.setVisibility(View.VISIBLE);
        activity.notesPanel.setVisibility(View.VISIBLE);
        if (activity.showEngineBar) activity.engineBar.setVisibility(View.VISIBLE);
        if (activity.showNavigation) activity.navigationBar.setVisibility(View.VISIBLE);
        if (activity.showExtraButtons) activity.buttonBar.setVisibility(View.VISIBLE);
        // Editing is switched off both in the activity flag and in the board view.
        activity.editingBoard = false;
        activity.boardView.setEditarTableroView(false);
    }
}
