/*
 * Dialog handler that sets pendingEngineSlot back to -1. SaveEngineSelectionListener, which acts
 * only on a positive slot, then activates nothing.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class ResetSelectionClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    ResetSelectionClickListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.pendingEngineSlot = -1;
    }
}
