package app.packs.adminpgn;

import android.content.Intent;
import android.preference.Preference;

final class ColoresClickListener implements Preference.OnPreferenceClickListener {
    final PreferenciasActivity activity;

    ColoresClickListener(PreferenciasActivity preferenciasActivity) {
        this.activity = preferenciasActivity;
    }

    @Override
    public final boolean onPreferenceClick(Preference paramPreference) {
        // Request code 100 is the value the result handler has to match. Returning true marks the
        // click as handled.
        Intent localIntent = new Intent(activity, ColoresActivity.class);
        activity.startActivityForResult(localIntent, 100);
        return true;
    }
}
