/*
 * Toggles engine output. When the output is hidden, it clears the analysis and calls toggleEngine
 * if analysing; otherwise it suspends the output.
 */
package app.packs.adminpgn;

import android.view.View;

final class ModeClickListener implements android.view.View.OnClickListener {
    final PrincipalActivity activity;

    ModeClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(View view) {
        if (activity.engineOutputHidden) {
            activity.clearAnalysis();
            if (activity.analyzing) activity.toggleEngine();
        } else {
            activity.suspendEngineOutput();
        }
    }
}
