/*
 * Closes the slot chooser and opens the load list for the chosen slot.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

/**
 * Picks the engine slot (item 0 = first engine, item 1 = second engine) whose load list opens next.
 */
final class EngineSlotClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    EngineSlotClickListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The zero-based item maps to slot numbers: item 0 opens slot 1, item 1 opens slot 2.
        activity.showEngineSlotDialog(which + 1);
    }
}
