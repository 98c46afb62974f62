/*
 * Main-view click handler: runs the activity's onTap, then cancels whatever is pending (a
 * selection, the overlay, a hint) while clearing each matching flag, and calls refreshAfterClick
 * last.
 */
package app.packs.adminpgn;

import android.view.View;

final class PrincipalClickHandler implements View.OnClickListener {
    final PrincipalActivity activity;

    PrincipalClickHandler(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // In singleTapMode tapHandled is cleared before onTap runs, so onTap reads it as false.
        if (this.activity.singleTapMode) {
            this.activity.tapHandled = false;
        }
        activity.onTap();
        // A pending selection is cancelled only in primaryMode or secondaryMode; otherwise its
        // flags stay set.
        if (this.activity.selectionPending && (activity.primaryMode || activity.secondaryMode)) {
            activity.selectionPending = false;
            activity.selectionDrawn = false;
            activity.selectionLocked = false;
            activity.cancelSelection();
        }
        if (this.activity.overlayShown) {
            activity.hideOverlay();
            activity.overlayShown = false;
        }
        if (activity.hintPending) {
            activity.hintPending = false;
            activity.cancelHint();
        }
        PrincipalActivity.refreshAfterClick(activity);
    }
}
