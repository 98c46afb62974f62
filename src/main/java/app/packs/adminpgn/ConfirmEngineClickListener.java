/*
 * Dialog confirm handler that selects the engine given at construction. It passes that engine's
 * name and id to PrincipalActivity.selectEngine with mode argument 0, where the engine list
 * handlers pass 1.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class ConfirmEngineClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final String engineName;
    private final String engineId;

    ConfirmEngineClickListener(PrincipalActivity activity, String engineName, String engineId) {
        this.activity = activity;
        this.engineName = engineName;
        this.engineId = engineId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrincipalActivity.selectEngine(activity, engineName, engineId, 0);
    }
}
