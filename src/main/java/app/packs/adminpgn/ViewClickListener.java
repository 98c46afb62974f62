/*
 * Button that passes the clicked view to selectMoveFromView and ignores the string it returns.
 */
package app.packs.adminpgn;

import android.view.View;

final class ViewClickListener implements android.view.View.OnClickListener {
    final PrincipalActivity activity;

    ViewClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(View view) {
        activity.selectMoveFromView(view);
    }
}
