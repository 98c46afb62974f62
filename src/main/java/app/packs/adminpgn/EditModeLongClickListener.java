/*
 * A long press toggles the engine output panel and analysis. With no engine active it shows a
 * select-engine message. If the output is hidden, or shown but empty, it opens the panel and
 * toggles the engine; otherwise it stops analysis and hides the output panel.
 */
package app.packs.adminpgn;

import android.view.View;

final class EditModeLongClickListener implements android.view.View.OnLongClickListener {
    final PrincipalActivity activity;

    EditModeLongClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final boolean onLongClick(View view) {
        // With both engines inactive, analysing is forced off and nothing else changes.
        if (!activity.firstEngineActive && !activity.secondEngineActive) {
            activity.showMessage((new StringBuilder()).append("Sel. ").append(activity.getString(R.string.rec_motor)).toString(), true);
            activity.analyzing = false;
        } else if (!activity.engineOutputVisible || activity.engineOutputPanel.getVisibility() == View.VISIBLE && activity.engineOutputView.getText().toString().equals("")) {
            // Restoring a hidden controls panel here also empties the engine move items and
            // scores.
            if (activity.controlsPanel != null && activity.controlsPanel.getVisibility() == View.GONE) {
                activity.restoreOptionalPanel();
                activity.engineMoveItems.clear();
                activity.engineMoveScores.clear();
            }
            if (activity.engineOutputPanel.getVisibility() == View.GONE) activity.engineOutputPanel.setVisibility(View.VISIBLE);
            activity.engineOutputVisible = true;
            activity.toggleEngine();
        } else {
            // toggleEngine is called only while analysing, so an idle engine is left alone on this
            // branch.
            if (activity.analyzing) activity.toggleEngine();
            // As the output panel hides, the controls panel is made visible, and the cached output
            // text is emptied so the next open starts blank.
            if (activity.controlsPanel.getVisibility() != View.VISIBLE) activity.controlsPanel.setVisibility(View.VISIBLE);
            activity.engineOutputPanel.getVisibility();
            activity.engineOutputPanel.setVisibility(View.GONE);
            activity.engineOutputVisible = false;
            activity.engineOutput = "";
        }
        return true;
    }
}
