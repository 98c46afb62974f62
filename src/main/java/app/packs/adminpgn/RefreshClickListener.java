/*
 * Button that toggles the engine through the activity, with no checks of its own.
 */
package app.packs.adminpgn;

import android.view.View;

final class RefreshClickListener implements android.view.View.OnClickListener {
    final PrincipalActivity activity;

    RefreshClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(View view) {
        activity.toggleEngine();
    }
}
