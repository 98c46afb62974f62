/*
 * AsyncTask that parses a ply and a FEN from its string arguments in the background and passes
 * them to PrincipalActivity.evaluatePly. Back on the UI thread, it clears autoAnalysis whenever no
 * evaluation was started.
 */
package app.packs.adminpgn;

import android.os.AsyncTask;

// parámetros: 0 - número de medio movimiento (ply), 1 - FEN de la posición
final class EngineInstallTask extends AsyncTask {
	final PrincipalActivity activity;

	/**
	 * Evaluates one game position (its own FEN, not the board's) with the loaded engine; the
	 * result arrives through onLine and is stored under the ply.
	 */
	private EngineInstallTask(PrincipalActivity activity) {
		this.activity = activity;
	}

	EngineInstallTask(PrincipalActivity activity, byte b) {
		this(activity);
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return runEvaluation((String[]) arg0);
	}

	@Override
	protected void onPostExecute(Object done) {
		// no evaluation started: the game evaluation (autoAnalysis) ends here
		if (!Boolean.TRUE.equals(done)) activity.autoAnalysis = false;
	}

	private synchronized Boolean runEvaluation(String... parms) {
		// Malformed input returns false, which onPostExecute turns into ending the game
		// evaluation.
		if (parms == null || parms.length < 2) return false;
		int ply;
		try {
			ply = Integer.parseInt(parms[0].trim());
		} catch (NumberFormatException e) {
			return false;
		}
		String fen = parms[1];
		// A FEN with fewer than the six fields is not sent to the engine.
		if (fen == null || fen.trim().split(" ").length < 6) return false;
		return activity.evaluatePly(ply, fen.trim());
	}
}
