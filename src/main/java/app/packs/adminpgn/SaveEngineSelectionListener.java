/*
 * Saves the hash and threads spinner choices for one engine as a single "hash|threads" string
 * keyed by the engine name. If a slot 1 or 2 is pending, it then activates that engine there. The
 * engine's position and the limit come from one combined list: a placeholder at 0, then app, oex,
 * library and user engines.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.widget.Spinner;

import java.util.ArrayList;

final class SaveEngineSelectionListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final Spinner hashSpinner;
    private final Spinner threadsSpinner;
    private final String prefKey;

    SaveEngineSelectionListener(PrincipalActivity activity, String prefKey,
                                Spinner hashSpinner, Spinner threadsSpinner) {
        this.activity = activity;
        this.prefKey = prefKey;
        this.hashSpinner = hashSpinner;
        this.threadsSpinner = threadsSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // commit writes synchronously, so the settings are stored before any activation starts.
        activity.engineSettingsEditor.putString(prefKey, hashSpinner.getSelectedItem().toString() + "|" + threadsSpinner.getSelectedItem().toString());
        activity.engineSettingsEditor.commit();
        if (activity.pendingEngineSlot > 0) {
            activity.showMessage(activity.getString(R.string.rec_activando_motor) + "…", true);
            int slot = activity.pendingEngineSlot;
            ArrayList<String> all = new ArrayList<>();
            all.add("sin usar");
            all.addAll(activity.appEngines);
            all.addAll(activity.oexEngines);
            all.addAll(activity.libraryEngines);
            all.addAll(activity.userEngines);
            // Index of the last library entry, e.g. app 2, oex 1, library 3, user 2 gives size 9
            // and limit 9-2-1 = 6.
            int limit = all.size() - activity.userEngines.size() - 1;
            // The position is -1 if the name is absent. Because of the placeholder at 0, the first
            // app engine is at 1.
            int posId = all.indexOf(prefKey);
            // The waiting slot (1 or 2) is activated from here.
            if (slot == 1 || slot == 2) {
                PrincipalActivity.activateEngine(activity, prefKey, slot, posId, limit);
            }
        }
    }
}
