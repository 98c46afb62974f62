/*
 * Makes the colour fixed at construction the activity's edited colour and repaints the activity's
 * currentColorButton with it. paint is also a shared helper that does nothing for a null button.
 */
package app.packs.adminpgn;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

/**
 * "Default" button of the manual colour dialog: takes the colour in use as the edited colour.
 */
final class DefaultColorClickListener implements View.OnClickListener {
    final ColoresActivity activity;
    private final int color;

    DefaultColorClickListener(ColoresActivity activity, int color) {
        this.activity = activity;
        this.color = color;
    }

    @Override
    public void onClick(View v) {
        activity.currentColor = color;
        paint(activity.currentColorButton, color);
    }

    /** Background = colour, text black on light colours and white on dark ones. */
    static void paint(Button button, int color) {
        if (button == null) return;
        button.setBackgroundColor(color);
        // Same luminance threshold of 100 that ColorEntryAdapter uses for its labels.
        button.setTextColor(ColoresActivity.luminance(color) > 100 ? Color.BLACK : Color.WHITE);
    }
}
