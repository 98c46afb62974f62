/*
 * Starts infinite analysis of currentFen on the engine chosen by the Integer argument, 1 for the
 * first and 2 for the second; any other value changes nothing yet still returns true. Old analysis
 * output is cleared, and the engine is flagged as searching with its reader running before the
 * analysis command is sent.
 */
package app.packs.adminpgn;

import android.os.AsyncTask;

// 1 - primer motor
// 2 - segundo motor
final class EngineResetTask extends AsyncTask {
	final PrincipalActivity activity;

	private EngineResetTask(PrincipalActivity activity) {
		this.activity = activity;
	}

	EngineResetTask(PrincipalActivity activity, byte b) {
		this(activity);
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return runAnalysis((Integer[]) arg0);
	}

	private synchronized Boolean runAnalysis(Integer... iJugador) {
		// Inicia un nuevo análisis sobre una posición
		String fen = activity.currentFen;
		int mode = iJugador[0];
		if (mode == 1) {
			activity.analysisLines.clear();
			activity.analysisText = "";
			activity.firstEngine.searching = true;
			activity.firstEngine.startOutputReader();
			activity.firstEngine.analyzeInfinite(fen);
		} else if (mode == 2) {
			activity.analysisLines.clear();
			activity.analysisText = "";
			activity.secondEngine.searching = true;
			activity.secondEngine.startOutputReader();
			activity.secondEngine.analyzeInfinite(fen);
		}

		return true;
	}
}
