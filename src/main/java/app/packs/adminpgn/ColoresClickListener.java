/*
 * Opens ColoresActivity when the preference is clicked, using startActivityForResult with request
 * code 100 so the result comes back to PreferenciasActivity; returning true marks the click as
 * handled.
 */
package app.packs.adminpgn;

import android.content.Intent;
import android.preference.Preference;

final class ColoresClickListener implements Preference.OnPreferenceClickListener {
    final PreferenciasActivity activity;

    ColoresClickListener(PreferenciasActivity preferenciasActivity) {
        this.activity = preferenciasActivity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        activity.startActivityForResult(new Intent(activity, ColoresActivity.class), 100);
        return true;
    }
}
