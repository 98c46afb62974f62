/*
 * Spinner selection listener whose two callbacks are both empty. Choices take effect only when the
 * spinner is read through getSelectedItem, as SaveEngineSelectionListener does with its spinners.
 */
package app.packs.adminpgn;

import android.view.View;
import android.widget.AdapterView;

final class EmptyItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final PrincipalActivity activity;

    EmptyItemSelectedListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {}
    @Override
    public final void onNothingSelected(AdapterView parent) {}
}
