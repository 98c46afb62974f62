package app.packs.adminpgn;

import android.view.View;
import android.widget.AdapterView;

/**
 * The tapped position goes to goToListRow. Variation mode, which nothing sets, took the same path.
 */
final class MoveListItemClickListener implements AdapterView.OnItemClickListener {
    final PrincipalActivity activity;

    MoveListItemClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onItemClick(AdapterView parent, View view, int i, long l) {
        PrincipalActivity.goToListRow(activity, i);
    }
}
