/*
 * Turns the hex text typed in the manual colour dialog into an opaque colour, stores it as the
 * activity's current colour and repaints the current-colour button with it; text that cannot be
 * parsed changes nothing.
 */
package app.packs.adminpgn;

import android.view.View;

/**
 * "Update" button of the manual colour dialog: reads the hex text (RRGGBB, e.g. FFFFFF) as an
 * opaque colour and makes it the edited colour. Text that is not hex leaves it unchanged.
 */
final class UpdateCurrentColorClickListener implements View.OnClickListener {
    final ColoresActivity activity;

    UpdateCurrentColorClickListener(ColoresActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.currentColorEdit == null) return;
        String text = activity.currentColorEdit.getText().toString().trim();
        // A leading # or 0x prefix is dropped first, so #FF8800, 0xff8800 and FF8800 all give the
        // same colour.
        if (text.startsWith("#")) text = text.substring(1);
        else if (text.startsWith("0x") || text.startsWith("0X")) text = text.substring(2);
        // Only the last six digits count: the stored colour must stay opaque.
        if (text.length() > 6) text = text.substring(text.length() - 6);
        if (text.length() == 0) return;
        int rgb;
        try {
            rgb = Integer.parseInt(text, 16);
        } catch (NumberFormatException e) {
            return;
        }
        // Example: FF8800 parses to 0xFF8800, and the OR with the alpha byte gives 0xFFFF8800.
        activity.currentColor = 0xFF000000 | rgb;
        DefaultColorClickListener.paint(activity.currentColorButton, activity.currentColor);
    }
}
