/*
 * Lowers the number of engine lines shown during analysis, to no fewer than 1, and applies the new
 * count with code -101.
 */
package app.packs.adminpgn;

import android.view.View;

final class DecreaseClickListener implements android.view.View.OnClickListener {
    final PrincipalActivity activity;

    DecreaseClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(View view) {
        // Ignored when not analysing or already at 1. For example, 2 becomes 1, and later taps do
        // nothing.
        if (activity.analyzing && activity.engineLineCount > 1) {
            activity.engineLineCount = -1 + activity.engineLineCount;
            PrincipalActivity.applyEngineLineCount(activity, -101);
        }
    }
}
