/*
 * Button handler that halts the engine activities it checks on PrincipalActivity (auto play, the
 * engine game, the engine match and auto analysis), clearing each matching flag, and then redraws
 * the board.
 */
package app.packs.adminpgn;

import android.view.View;

final class ClearStateClickListener implements View.OnClickListener {
    final PrincipalActivity activity;

    ClearStateClickListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // No stop call is made for analysis here; only resumeAnalysis is cleared.
        if (activity.analyzing) {
            activity.resumeAnalysis = false;
        }
        activity.stopAutoPlay();
        // The engine game is stopped only when it is flagged and at least one engine slot is
        // active. Its flags are cleared before stopEngineGame runs.
        if (activity.playingEngine && (activity.firstEngineActive || activity.secondEngineActive)) {
            activity.playingEngine = false;
            activity.engineTurn = false;
            activity.engineThinking = false;
            activity.stopEngineGame();
        }
        if (activity.engineMatchRunning) {
            activity.stopEngines();
            activity.engineMatchRunning = false;
        }
        if (activity.autoAnalysis) {
            activity.autoAnalysis = false;
            activity.stopAutoAnalysis();
        }
        // The extra reset and hint clearing run only when notationScroll exists and both it and the
        // eval bar are GONE.
        if (!(activity.notationScroll == null || activity.notationScroll.getVisibility() != View.GONE || activity.evalBar.getVisibility() != View.GONE)) {
            activity.restoreOptionalPanel();
            activity.hintLines.clear();
            activity.hintEvals.clear();
        }
        // The redraw runs on every click, whichever branches fired.
        activity.updateBoardView();
    }
}
