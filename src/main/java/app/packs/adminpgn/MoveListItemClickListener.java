package app.packs.adminpgn;

import android.view.View;
import android.widget.AdapterView;

/**
 * In variation mode the tapped position goes to goToVariationListRow, otherwise to goToListRow.
 */
final class MoveListItemClickListener implements AdapterView.OnItemClickListener {
    final PrincipalActivity activity;

    MoveListItemClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onItemClick(AdapterView parent, View view, int i, long l) {
        if (activity.variationMode) PrincipalActivity.goToVariationListRow(activity, i);
        else PrincipalActivity.goToListRow(activity, i);
    }
}
