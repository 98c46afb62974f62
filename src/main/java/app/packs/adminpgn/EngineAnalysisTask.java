/*
 * Starts a bounded engine search on the activity's current position from a background thread,
 * using the first engine when run with 1 and the second for any other value. The level in
 * analysisLevel becomes either a fixed depth or a fixed move time, after which the engine is
 * marked as searching and its output reader is started. Old analysis lines and text are cleared
 * first, so later output belongs only to this search.
 */
package app.packs.adminpgn;

import android.os.AsyncTask;

// 1 - primer motor
// otro valor - segundo motor
final class EngineAnalysisTask extends AsyncTask {
	final PrincipalActivity activity;
	int mode = -1;

	private EngineAnalysisTask(PrincipalActivity activity) {
		this.activity = activity;
	}

	EngineAnalysisTask(PrincipalActivity activity, byte b) {
		this(activity);
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		// The caller must pass an Integer array to execute, because the raw Object varargs array
		// is cast to Integer[] and a plain Object[] would throw ClassCastException.
		return runEngineAnalysis((Integer[]) arg0);
	}

	private synchronized String runEngineAnalysis(Integer... iJugador) {
		// Inicia un nuevo análisis sobre una posición
		this.mode = iJugador[0];
		activity.analysisLines.clear();
		activity.analysisText = "";
		String fen = activity.currentFen;
		// currentFen must have at least six space-separated fields; field 5 is parsed as a number
		// and field 1 is compared with "w", so a short or malformed FEN throws here on the
		// background thread.
		int moveCount = Integer.valueOf(activity.currentFen.split(" ")[5]);
		boolean whiteTurn = activity.currentFen.split(" ")[1].equals("w");
		if (mode == 1) {
			// Levels 1 to 6 map to depths 1, 2, 3, 5, 7 and 9, and levels 7 to 15 map to move
			// times from 20 up to 15000; any other level, including 0, falls back to depth 1. For
			// example, level 4 searches to depth 5.
			switch (activity.analysisLevel) {
				case 1:
					activity.firstEngine.goDepth(fen, 1);
					break;
				case 2:
					activity.firstEngine.goDepth(fen, 2);
					break;
				case 3:
					activity.firstEngine.goDepth(fen, 3);
					break;
				case 4:
					activity.firstEngine.goDepth(fen, 5);
					break;
				case 5:
					activity.firstEngine.goDepth(fen, 7);
					break;
				case 6:
					activity.firstEngine.goDepth(fen, 9);
					break;
				case 7:
					activity.firstEngine.goMoveTime(fen, 20);
					break;
				case 8:
					activity.firstEngine.goMoveTime(fen, 50);
					break;
				case 9:
					activity.firstEngine.goMoveTime(fen, 100);
					break;
				case 10:
					activity.firstEngine.goMoveTime(fen, 500);
					break;
				case 11:
					activity.firstEngine.goMoveTime(fen, 1000);
					break;
				case 12:
					activity.firstEngine.goMoveTime(fen, 2000);
					break;
				case 13:
					activity.firstEngine.goMoveTime(fen, 5000);
					break;
				case 14:
					activity.firstEngine.goMoveTime(fen, 10000);
					break;
				case 15:
					activity.firstEngine.goMoveTime(fen, 15000);
					break;
				default:
					// profundidad 1
					activity.firstEngine.goDepth(fen, 1);
					break;
			}
			activity.firstEngine.searching = true;
			activity.firstEngine.startOutputReader();

		} else {
			switch (activity.analysisLevel) {
				case 1:
					activity.secondEngine.goDepth(fen, 1);
					break;
				case 2:
					activity.secondEngine.goDepth(fen, 2);
					break;
				case 3:
					activity.secondEngine.goDepth(fen, 3);
					break;
				case 4:
					activity.secondEngine.goDepth(fen, 5);
					break;
				case 5:
					activity.secondEngine.goDepth(fen, 7);
					break;
				case 6:
					activity.secondEngine.goDepth(fen, 9);
					break;
				case 7:
					activity.secondEngine.goMoveTime(fen, 20);
					break;
				case 8:
					activity.secondEngine.goMoveTime(fen, 50);
					break;
				case 9:
					activity.secondEngine.goMoveTime(fen, 100);
					break;
				case 10:
					activity.secondEngine.goMoveTime(fen, 500);
					break;
				case 11:
					activity.secondEngine.goMoveTime(fen, 1000);
					break;
				case 12:
					activity.secondEngine.goMoveTime(fen, 2000);
					break;
				case 13:
					activity.secondEngine.goMoveTime(fen, 5000);
					break;
				case 14:
					activity.secondEngine.goMoveTime(fen, 10000);
					break;
				case 15:
					activity.secondEngine.goMoveTime(fen, 15000);
					break;
				default:
					// profundidad 1
					activity.secondEngine.goDepth(fen, 1);
					break;
			}
			activity.secondEngine.searching = true;
			activity.secondEngine.startOutputReader();
		}

		return "";
	}
}
