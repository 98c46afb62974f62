/*
 * Receives the dialog and button index but ignores both, and passes the activity to the static
 * startGameEvaluation.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

/**
 * Dialog button that delegates entirely to the activity's startGameEvaluation.
 */
final class ExecuteClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    ExecuteClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        PrincipalActivity.startGameEvaluation(activity);
    }
}
