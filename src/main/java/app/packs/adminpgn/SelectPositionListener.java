/*
 * Loads the FEN entry from the activity's fenList at the clicked index as a new game. It first
 * stops the search of each active engine and sends ucinewgame, then resets play state, flags, text
 * views, every history and the game list. If isPlayableFen accepts the entry, it resets the header
 * while keeping player names set earlier, marks the header with the FEN and SetUp "1", completes
 * the FEN to six fields, loads it onto the board, rebuilds the board view and seeds the position
 * histories. An unplayable entry only dismisses the dialog and shows a toast.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class SelectPositionListener implements DialogInterface.OnClickListener {

	final PrincipalActivity activity;

	SelectPositionListener(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface interfaz, int i) {
		activity.prepareForChange();
		activity.resetTransientState();
		// Searches are stopped on both active engines before either is sent ucinewgame; an engine
		// whose active flag is false is not touched.
		if (activity.firstEngineActive) {
			activity.firstEngine.stopSearch();
		}
		if (activity.secondEngineActive) {
			activity.secondEngine.stopSearch();
		}
		if (activity.firstEngineActive) {
			activity.firstEngine.send("ucinewgame");
		}
		if (activity.secondEngineActive) {
			activity.secondEngine.send("ucinewgame");
		}
		activity.engineThinking = false;
		activity.playingEngine = false;
		activity.resetPlayState();
		activity.setupMode = false;
		activity.listSource = 1;
		activity.currentFilePath = "";
		activity.importedText = "";
		activity.currentGameText = "";
		activity.startFen = PrincipalActivity.BOARD_START_FEN;
		activity.halfMoveIndex = 0;
		activity.pendingSave = false;
		activity.whiteToMove = true;
		activity.boardEnabled = true;
		activity.rememberedChoice = 0;
		activity.unsavedChanges = false;
		activity.reviewMode = false;
		activity.editMode = false;
		activity.commentMode = false;
		activity.autoPlayOn = false;
		activity.statusText.setText("");
		activity.movesTextView.setText("");
		activity.commentView.setText("");
		activity.evaluationText.setText("");
		activity.evaluationShown = false;
		activity.hintShown = false;
		activity.firstEngineText.setText("");
		activity.firstEngineOutput = "";
		activity.secondEngineText.setText("");
		activity.secondEngineOutput = "";
		activity.analysisLines.clear();
		activity.engineInfo = "";
		activity.headerText.setText("");
		activity.movesText = "";
		activity.moveComments.clear();
		// moveComments is left with one empty entry for the start position; a black-to-move start
		// adds a second one further down.
		activity.moveComments.add("");
		activity.plyCount = 0;
		activity.variationCount = 0;
		activity.commentCount = 0;
		activity.variantText = "";
		activity.variantName = "";
		activity.variantMoves = "";
		activity.variantStart = "";
		activity.pendingMove = "";
		activity.defaultResult = "";
		activity.resultComment = "";
		activity.resultReason = "";
		activity.lastMove = "";
		activity.selectedGameNumber = -1;
		activity.selectedGameIndex = -1;
		activity.listSource = 1;
		activity.selectedGameNumber = -1;
		activity.selectedGameIndex = -1;
		activity.variantHistory.clear();
		activity.positionHistory.clear();
		activity.sanHistory.clear();
		activity.timeHistory.clear();
		activity.capturedPieces.clear();
		activity.variantPositions.clear();
		activity.variantMoveList.clear();
		activity.whiteMoves.clear();
		activity.blackMoves.clear();
		activity.moveNumbers.clear();
		activity.arrowList.clear();
		activity.markList.clear();
		activity.gameMoves.clear();
		activity.gameFens.clear();
		activity.gameComments.clear();
		activity.gameNags.clear();
		activity.gameVariations.clear();
		activity.gameClocks.clear();
		activity.gameEvaluations.clear();
		activity.gameAnnotations.clear();
		activity.gameLoaded = false;
		activity.variantLoaded = false;
		if (activity.notationScroll != null && activity.notationScroll.getVisibility() == View.GONE) {
			activity.refreshMoveList();
		}
		activity.notationLinks.clear();
		activity.notationStarts.clear();
		activity.notationEnds.clear();
		activity.notationMoves.clear();
		activity.gameListAdapter.items.clear();
		activity.positionHistory.clear();
		// All resets above have already been applied when this check runs, so an unplayable entry
		// still leaves an empty game.
		if (activity.isPlayableFen(activity.fenList.get(i))) {
			String white = activity.gameHeader.white;
			String black = activity.gameHeader.black;
			activity.resetHeader();
			// The result is read from the freshly reset header; code point 189 is the one-half
			// sign, so a draw is shown as "½-½".
			String resultado = activity.gameHeader.result.equals("1/2-1/2") ?
					(char)189 + "-" + (char)189:
					activity.gameHeader.result;
			// Keep the names that were set before the header was reset
			if (!white.equals("")) {
				activity.gameHeader.white = white;
			} else {
				white = activity.gameHeader.white;
			}
			// The header name equals white on both branches here, so the short name is cut from
			// it: with maxNameLength 8, "Abcdefghij" shows as "Abcdefg".
			String nameWhite = white;
			if (activity.gameHeader.white.length() >= activity.maxNameLength) nameWhite = activity.gameHeader.white.substring(0, activity.maxNameLength - 1);
			if (!black.equals("")) {
				activity.gameHeader.black = black;
			} else {
				black = activity.gameHeader.black;
			}
			String nameBlack = black;
			if (activity.gameHeader.black.length() >= activity.maxNameLength) nameBlack = activity.gameHeader.black.substring(0, activity.maxNameLength - 1);
			activity.fullTitleText.setText(" " + activity.gameHeader.white + " (" + resultado + ") " + activity.gameHeader.black);
			activity.titleText.setText(" " + nameWhite + " (" + resultado + ") " + nameBlack);
			activity.positionHistory.clear();
			activity.variantHistory.clear();
			activity.gameHeader.fen = activity.fenList.get(i);
			activity.gameHeader.setUp = "1";
			activity.currentFen = activity.fenList.get(i);
			// Six fields keep their values but the fullmove field becomes "1"; four fields get "0"
			// and "1" appended, five fields get "1"; any other count is left unchanged. E.g.
			// "8/8/8/8/8/8/8/K6k w - -" becomes "8/8/8/8/8/8/8/K6k w - - 0 1".
			String[] fenFields = activity.currentFen.split(" ");
			// Complete the move counters of a short FEN
			if (fenFields.length == 6) {
				fenFields[5] = "1";
			} else {
				List<String> elements = new ArrayList<>();
				Collections.addAll(elements, fenFields);
				if (elements.size() == 4) {
					elements.add("0");
					elements.add("1");
				} else{ if (elements.size() == 5) {
						elements.add("1");
					}
				}
				fenFields = elements.toArray(new String[elements.size()]);
			}
			// Arrays.toString yields "[a, b, c]"; removing the commas and the surrounding brackets
			// leaves "a b c", e.g. ["K7", "w", "-"] becomes "K7 w -".
			String joinedArray = Arrays.toString(fenFields);
			joinedArray = joinedArray.trim().replaceAll(" +", " ");
			joinedArray = joinedArray.replace(",", "");
			joinedArray = joinedArray.substring(1, joinedArray.length() - 1);
			joinedArray = joinedArray.replaceAll(",", " ");
			activity.sourceMode = "v";
			// The halfmove clock is read from the fifth field, which completion supplies for four-
			// and five-field entries; a shorter entry gives 0.
			if (fenFields.length > 4) {
				activity.halfMoveClock = Integer.valueOf(fenFields[4]);
			} else {
				activity.halfMoveClock = 0;
			}
			activity.currentFen = joinedArray;
			activity.initialFen = joinedArray;
			activity.loadBoardFromFen();
			// With a flipped board, flipBoard is called here and again after the view reload, so
			// both calls bracket the copy into board and the view rebuild.
			if (activity.boardFlipped) {
				activity.flipBoard();
			}
			// fenBoard is copied cell by cell into the 8 by 8 board array that is then loaded into
			// the view.
			for (int row = 0; row < 8; row++) {
				for (int file = 0; file < 8; file++) {
					activity.board[row][file] = activity.fenBoard[row][file];
				}
			}
			// Selection, highlights, all three arrow sets, legal-move marks and interaction state
			// are cleared and needsSquareRebuild is set before loadBoard, and invalidate requests
			// the redraw.
			activity.boardView.clearSelection();
			ChessBoardView.resetBoardHighlights(activity.boardView);
			ChessBoardView.clearAnalysisArrows(activity.boardView); ChessBoardView.clearVariantArrows(activity.boardView); ChessBoardView.clearOpeningArrows(activity.boardView);
			activity.boardView.clearLegalMoveMarks();
			ChessBoardView.resetInteractionState(activity.boardView);
			activity.boardView.needsSquareRebuild = true;
			ChessBoardView.loadBoard(activity.boardView, activity.board);
			activity.boardView.invalidate();
			if (activity.boardFlipped) {
				activity.flipBoard();
			}
			// Both histories start with "|" plus the FEN; when the side field is "b", each also
			// gets a "..|" entry with the same FEN and moveComments an extra empty entry, e.g. a
			// FEN whose second field is "b" yields two entries in each history.
			activity.positionHistory.add("|" + activity.currentFen);
			activity.variantHistory.add("|" + activity.currentFen);
			if (fenFields[1].equals("b")) {
				activity.positionHistory.add("..|" + activity.currentFen);
				activity.variantHistory.add("..|" + activity.currentFen);
				activity.moveComments.add("");
			}
			// Setting all four move coordinates to -1 clears the last-move squares for the new
			// position.
			activity.moveFromRow = -1;
			activity.moveFromColumn = -1;
			activity.moveToRow = -1;
			activity.moveToColumn = -1;
		} else {
			interfaz.dismiss();
			Toast.makeText(activity, activity.getString(R.string.rec_fen_no_valido), Toast.LENGTH_SHORT).show();
		}
	}
}
