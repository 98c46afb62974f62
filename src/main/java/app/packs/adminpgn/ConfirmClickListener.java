/*
 * Dialog button that runs the activity's performConfirmedAction, whatever button index it
 * receives.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    ConfirmClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.performConfirmedAction();
    }
}
