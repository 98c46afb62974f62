/*
 * Callback the picker's OK button invokes once, just before the dialog is dismissed.
 */
package app.packs.adminpgn;

/**
 * Receives the colour confirmed in a ColorPickerDialog (always opaque ARGB).
 */
interface ColorSelectionListener {
    void onColorSelected(int color);
}
