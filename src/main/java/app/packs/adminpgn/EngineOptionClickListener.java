/*
 * Handles a pick from the engine list for slot 1 or 2. It first shuts down whatever engine holds
 * the slot and clears that slot's name, list index and colour assignments. Entry 0 then only
 * reports that no engine is active. Any other entry is sorted into a group and checked for
 * availability. If engineSettings has no entry for the engine, the slot is marked pending and the
 * selection is posted with a delay. Otherwise the engine is activated at once, provided
 * hasEnoughMemory allows it.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

final class EngineOptionClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    /**
     * The slot being replaced, 1 or 2; any other value skips both teardown blocks.
     */
    private final int slot;
    private final CharSequence[] engineNames;
    /**
     * Passed unchanged to activateEngine. SaveEngineSelectionListener computes the same argument
     * as the index of the last library entry in its combined list.
     */
    private final int limit;

    EngineOptionClickListener(PrincipalActivity activity, int slot,
                              CharSequence[] engineNames, int limit) {
        this.activity = activity;
        this.slot = slot;
        this.engineNames = engineNames;
        this.limit = limit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (activity.analyzing || activity.engineMatchRunning) {
            activity.stopEngines();
            activity.engineThinking = false;
            activity.engineMatchRunning = false;
        }
        // Entry 0 leaves the slot empty, so engineThinking is cleared unless otherEngineActive is
        // set.
        if (which == 0 && !activity.otherEngineActive) {
            activity.engineThinking = false;
        }
        // Teardown runs before the new entry is examined. The slot therefore stays empty even when
        // the new engine fails its availability check and the method returns early.
        if (slot == 1) {
            if (activity.firstEngineActive) {
                activity.firstEngine.stopSearch();
                activity.firstEngine.quit();
            }
            String lastEngine = activity.config.lastEngine;
            // lastEngine is cleared only when it names a known engine and that engine is the one
            // leaving slot 1.
            if (activity.knownEngines.indexOf(lastEngine) >= 0 && lastEngine.equals(activity.engine1Name)) {
                activity.config.lastEngine = "";
            }
            activity.firstEngineActive = false;
            activity.engine1ListIndex = 0;
            activity.engine1Name = "";
            // A colour assigned to the removed slot goes back to -1, the same value used for no
            // pending slot.
            if (activity.whiteEngineSlot == 1) {
                activity.whiteEngineSlot = -1;
            }
            if (activity.blackEngineSlot == 1) {
                activity.blackEngineSlot = -1;
            }
            // Only slot 1 blanks a stored preference, and commit writes it synchronously.
            activity.preferencesEditor.putString("cla_MotorElegido", "");
            activity.preferencesEditor.commit();
        }
        // Slot 2 teardown mirrors slot 1 but leaves lastEngine and the stored preference
        // untouched.
        if (slot == 2) {
            if (activity.secondEngineActive) {
                activity.secondEngine.stopSearch();
                activity.secondEngine.quit();
            }
            activity.secondEngineActive = false;
            activity.engine2ListIndex = 0;
            activity.engine2Name = "";
            if (activity.whiteEngineSlot == 2) {
                activity.whiteEngineSlot = -1;
            }
            if (activity.blackEngineSlot == 2) {
                activity.blackEngineSlot = -1;
            }
        }
        if (which == 0) {
            Toast.makeText(activity, activity.getString(R.string.rec_motor_no_activo), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        } else {
            String gid = "MotoresInternosUsuario";
            // Oex and library engines must also pass an availability check. A failure returns
            // before the explicit dismiss below.
            if (activity.oexEngines.indexOf(this.engineNames[which]) >= 0) {
                gid = "MotoresInternosOex";
                if (!PrincipalActivity.isEngineAvailable(activity, "" + this.engineNames[which])) {
                    return;
                }
            } else if (activity.libraryEngines.indexOf(this.engineNames[which]) >= 0) {
                gid = "MotoresInternosLibreria";
                if (!PrincipalActivity.isLibraryEngineAvailable(activity, "" + this.engineNames[which])) {
                    return;
                }
            } else if (activity.appEngines.indexOf(this.engineNames[which]) >= 0) {
                gid = "MotoresInternosApp";
            }
            // With no saved settings, slot 1 keeps engine1Config in the first argument and slot 2
            // keeps engine2Config in the third. pendingEngineSlot is what
            // SaveEngineSelectionListener reads later to choose the slot to activate.
            if (!activity.engineSettings.contains("" + this.engineNames[which])) {
                if (slot == 1) {
                    PrincipalActivity.setPendingEngineConfig(activity, activity.engine1Config, "", "");
                } else {
                    PrincipalActivity.setPendingEngineConfig(activity, "", "", activity.engine2Config);
                }
                activity.pendingEngineSlot = this.slot;
                // The new Handler is bound to the current thread's looper, so selectEngine runs 20
                // ms later on this thread rather than inline.
                new Handler().postDelayed(new DelayedEngineSelectRunnable(this, this.engineNames, which, gid), 20);
            } else {
                String eg = "" + this.engineNames[which];
                // When memory is short, the two messages are shown and the slot stays empty
                // because teardown has already run.
                if (PrincipalActivity.hasEnoughMemory(activity, eg)) {
                    activity.showMessage(activity.getString(R.string.rec_activando_motor) + "…", true);
                    PrincipalActivity.activateEngine(activity, eg, slot, which, limit);
                } else {
                    activity.showMessage(activity.getString(R.string.rec_memoria_insuficiente) + "\n"
                            + activity.getString(R.string.rec_sel_menos_cache), true);
                }
            }
            dialog.dismiss();
        }
    }

}
