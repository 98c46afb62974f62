/*
 * Raises the number of engine lines shown during analysis, to no more than 3, and applies the new
 * count with code -102.
 */
package app.packs.adminpgn;

import android.view.View;

final class IncreaseClickListener implements android.view.View.OnClickListener {
    final PrincipalActivity activity;

    IncreaseClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(View view) {
        // Ignored when not analysing or already at 3. For example, 1 becomes 2, then 3, and later
        // taps do nothing.
        if (activity.analyzing && activity.engineLineCount < 3) {
            activity.engineLineCount = 1 + activity.engineLineCount;
            PrincipalActivity.applyEngineLineCount(activity, -102);
        }
    }
}
