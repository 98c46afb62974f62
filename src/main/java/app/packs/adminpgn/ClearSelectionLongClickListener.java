package app.packs.adminpgn;

import android.view.View;

final class ClearSelectionLongClickListener implements android.view.View.OnLongClickListener {
    final PrincipalActivity activity;

    ClearSelectionLongClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final boolean onLongClick(View view) {
        if (activity.analyzing) activity.toggleEngine();
        // This check runs after the toggle and sees the updated analyzing. It acts only when
        // the engine is stopped and the output is non-empty and lacks the first-engine-only
        // notice.
        if (!activity.analyzing && !activity.engineOutput.equals("") && !activity.engineOutput.contains(activity.getString(R.string.rec_solo_primer_motor))) PrincipalActivity.clearEngineOutput(activity);
        return true;
    }
}
