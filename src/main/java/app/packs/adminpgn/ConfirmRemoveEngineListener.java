/*
 * Dialog click handler that hands the engine name captured at construction to
 * PrincipalActivity.confirmUninstallEngine. SelectEngineClickListener reaches the same call only
 * after a slot check.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class ConfirmRemoveEngineListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final String engine;

    ConfirmRemoveEngineListener(PrincipalActivity activity, String engine) {
        this.activity = activity;
        this.engine = engine;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrincipalActivity.confirmUninstallEngine(activity, engine);
    }
}
