package app.packs.adminpgn;

import android.view.View;
import android.widget.AdapterView;

/**
 * In variation mode the tapped position goes to access$1900, otherwise to access$2000.
 */
final class MoveListItemClickListener implements AdapterView.OnItemClickListener {
    final PrincipalActivity activity;

    MoveListItemClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onItemClick(AdapterView parent, View view, int i, long l) {
        if (activity.variationMode) PrincipalActivity.access$1900(activity, i);
        else PrincipalActivity.access$2000(activity, i);
    }
}
