package app.packs.adminpgn;

import android.view.View;

/**
 * Button that forwards every click to handleMainButton.
 */
final class StartClickListener implements android.view.View.OnClickListener {
    final PrincipalActivity activity;

    StartClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(View view) {
        activity.handleMainButton();
    }
}
