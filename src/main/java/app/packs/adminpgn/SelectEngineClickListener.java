/*
 * Handles a pick from an engine list for removal. An engine loaded in slot 1 or 2 is refused with
 * the rec_desactivar_motor message, and any other is passed to confirmUninstallEngine, matched by
 * name against engine1Name and engine2Name.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class SelectEngineClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final CharSequence[] engineNames;

    SelectEngineClickListener(PrincipalActivity activity, CharSequence[] engineNames) {
        this.activity = activity;
        this.engineNames = engineNames;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        String engineName = "" + engineNames[item];
        if (engineName.equals(activity.engine1Name) || engineName.equals(activity.engine2Name)) {
            activity.showMessage(activity.getString(R.string.rec_desactivar_motor), true);
        } else {
            PrincipalActivity.confirmUninstallEngine(activity, "" + engineNames[item]);
        }
    }
}
