/*
 * Restores the colour given at construction as the dialog's current colour and paints the
 * current-colour button with it.
 */
package app.packs.adminpgn;

import android.view.View;

/**
 * "Previous" button of the manual colour dialog: takes the saved custom colour as the edited
 * colour.
 */
final class PreviousColorClickListener implements View.OnClickListener {
    final ColoresActivity activity;
    private final int color;

    PreviousColorClickListener(ColoresActivity activity, int color) {
        this.activity = activity;
        this.color = color;
    }

    @Override
    public void onClick(View v) {
        // The colour is stored before the button is painted, so both always show the same value.
        activity.currentColor = color;
        DefaultColorClickListener.paint(activity.currentColorButton, color);
    }
}
