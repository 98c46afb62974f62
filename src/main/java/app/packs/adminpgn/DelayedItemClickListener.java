/*
 * On a tap in the engine move list, brings back any hidden panels. Then, 50 ms later, it runs
 * DelayedItemRunnable with the tapped position.
 */
package app.packs.adminpgn;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

final class DelayedItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final PrincipalActivity activity;

    DelayedItemClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onItemClick(AdapterView parent, View view, int i, long l) {
        if (activity.controlsPanel != null && activity.controlsPanel.getVisibility() == View.GONE) activity.restoreOptionalPanel();
        // The output panel returns only when its output is meant to be visible. The new Handler
        // posts to the looper of the calling thread, here the UI thread.
        if (activity.engineOutputVisible && activity.engineOutputPanel.getVisibility() == View.GONE) activity.engineOutputPanel.setVisibility(View.VISIBLE);
        (new Handler()).postDelayed(new DelayedItemRunnable(this, i), 50L);
    }
}
