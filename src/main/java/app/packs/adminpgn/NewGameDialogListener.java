/*
 * Starts board editing for a new game from the start chosen by index: the current initial position
 * (0), the standard position (1) or an empty board (2). It first resets the game, stops downloads
 * and live following, ends any engine, manual or online game and sends the UCI command
 * "ucinewgame" to each active engine. If no engine is ready, it only shows a message; otherwise it
 * clears the board marks, sets editFen, hides the game panels and shows the FEN fields in edit
 * mode.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.view.View;

final class NewGameDialogListener implements DialogInterface.OnClickListener {

   final PrincipalActivity activity ;

   NewGameDialogListener (PrincipalActivity activity)
   {
      this.activity = activity ;
   }

   @Override
   public void onClick (DialogInterface dialogInterface, int which) {

      activity.resetGame();
      activity.stopDownload();
      activity.liveFollowEnabled = false;

      if (activity.playingEngine || activity.manualGame || activity.onlineGame) {
         activity.endCurrentGame();
         activity.onlineGame = false;
         activity.onlineGameAccepted = false;
      }

      if (activity.firstEngineActive) activity.firstEngine.send ("ucinewgame");
      if (activity.secondEngineActive) activity.secondEngine.send ("ucinewgame");

      // The resets above have already run when this check fails, so the game is cleared but the
      // board stays out of edit mode.
      if (!activity.isEngineReady())
      {
         activity.showMessage ("Motor not ready", true);
      }
      else {
         ChessBoardView.clearAnalysisArrows(activity.boardView);
         ChessBoardView.clearVariantArrows(activity.boardView);
         ChessBoardView.clearOpeningArrows(activity.boardView);
         ChessBoardView.resetBoardHighlights(activity.boardView);
         activity.boardView.invalidate();
         // "v" is the value case 2 writes into every empty cell, so the edit piece starts as an
         // empty square.
         activity.editPiece = "v";
         // startFen is saved because case 1 overwrites it to load the standard position; restoring
         // it afterwards leaves startFen unchanged by this dialog.
         String savedStartFen = activity.startFen;
         switch (which) {
            case 0: // Posicion inicial actual
               activity.editFen = activity.startFen;
               break;
            case 1: // Posicion estandar
               activity.editFen = PrincipalActivity.BOARD_START_FEN;
               activity.startFen = PrincipalActivity.BOARD_START_FEN;
               activity.loadStartPosition();
               // After loadStartPosition, initialBoard is copied cell by cell into the live board
               // that is passed to the view.
               for (int i = 0; i < 8; i++) {
                  for (int j = 0; j < 8; j++) {
                     activity.board[i][j] = activity.initialBoard[i][j];
                  }
               }
               ChessBoardView.loadBoard(activity.boardView, activity.board);
               activity.boardView.invalidate();
               break;
            case 2: // Tablero vacio
               activity.editFen = activity.emptyFen;
               activity.castlingRights = "-";
               for (int i = 0; i < 8; i++) {
                  for (int j = 0; j < 8; j++) {
                     activity.board[i][j] = "v";
                     activity.initialBoard[i][j] = "v";
                  }
               }
               ChessBoardView.loadBoard(activity.boardView, activity.board);
               activity.boardView.invalidate();
               break;
         }
         // par holds the fields after the piece placement, such as " w KQkq - 0 1"; editFen must
         // contain a space, or substring throws.
         String par = activity.editFen.substring(activity.editFen.indexOf(" "));
         String fen = "";
         if ((activity.backgroundBrightness > 100.0 && activity.textColorMode == 0) ||
                 activity.textColorMode == 2)
            fen = "\u2654 \u2655 \u2656 \u2657 \u2658 \u2659 " +
                    "\n\u265A \u265B \u265C \u265D \u265E \u265F \n" + par;
         else fen = "\u2654 \u2655 \u2656 \u2657 \u2658 \u2659 " +
                 "\n\u265A \u265B \u265C \u265D \u265E \u265F \n" + par;
         activity.gamePanel.setVisibility (View.GONE) ;
         activity.notationScroll.setVisibility (View.GONE) ;
         activity.notesPanel.setVisibility (View.GONE) ;
         activity.controlsPanel.setVisibility (View.GONE) ;
         activity.engineBar.setVisibility (View.GONE) ;
         activity.annotationTextView.setText (fen);
         activity.annotationPanel.setVisibility (View.VISIBLE) ;
         activity.annotationTextView.setVisibility (View.VISIBLE) ;
         activity.startFen = savedStartFen;
         activity.editingBoard = true;
         activity.boardView.setEditarTableroView (true);
      }
   }
}
