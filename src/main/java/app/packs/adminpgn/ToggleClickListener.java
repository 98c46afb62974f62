/*
 * View click handler that flips the activity's toggled state, calling untoggle when toggled is set
 * and toggle otherwise.
 */
package app.packs.adminpgn;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    final PrincipalActivity activity;

    ToggleClickListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.toggled) {
            activity.untoggle();
        } else {
            activity.toggle();
        }
    }
}
