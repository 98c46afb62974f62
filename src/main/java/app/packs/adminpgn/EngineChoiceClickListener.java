/*
 * Handles a pick from an engine list dialog. It stops any running analysis or match, works out
 * which engine group the chosen name belongs to, checks that the engine can run, and then has
 * PrincipalActivity.selectEngine load it with mode 1.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class EngineChoiceClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final CharSequence[] engineNames;

    EngineChoiceClickListener(PrincipalActivity activity, CharSequence[] engineNames) {
        this.activity = activity;
        this.engineNames = engineNames;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (activity.analyzing || activity.engineMatchRunning) {
            activity.stopEngines();
            activity.engineThinking = false;
            activity.engineMatchRunning = false;
            // After engines are stopped, the choice is dropped with a message if isEngineReady
            // reports false.
            if (!PrincipalActivity.isEngineReady(activity)) {
                activity.showMessage("Motor not ready", true);
                return;
            }
        }
        // User engines are the default group, and a name found in none of the lists keeps this id.
        String gid = "MotoresInternosUsuario";
        if (activity.oexEngines.indexOf(this.engineNames[which]) >= 0) {
            gid = "MotoresInternosOex";
            if (!PrincipalActivity.isEngineAvailable(activity, "" + this.engineNames[which])) {
                return;
            }
        }
        // This is tested after the oex check rather than as an else branch. A name in both lists
        // therefore ends with the library id and must pass both availability checks.
        if (activity.libraryEngines.indexOf(this.engineNames[which]) >= 0) {
            gid = "MotoresInternosLibreria";
            if (!PrincipalActivity.isLibraryEngineAvailable(activity, "" + this.engineNames[which])) {
                return;
            }
        } else if (activity.appEngines.indexOf(this.engineNames[which]) >= 0) {
            gid = "MotoresInternosApp";
        }
        // Slot 1 is marked pending only when the chosen engine is already engine 1. Otherwise -1
        // leaves no slot pending, and SaveEngineSelectionListener acts only on positive values.
        activity.pendingEngineSlot = -1;
        if (activity.engine1Name.equals("" + this.engineNames[which])) {
            activity.pendingEngineSlot = 1;
        }
        PrincipalActivity.selectEngine(activity, "" + this.engineNames[which], gid, 1);
    }
}
