package app.packs.adminpgn;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a row of the game list shown on the main screen loads that game.
 */
final class GameListClickListener implements AdapterView.OnItemClickListener {

    final PrincipalActivity activity;

    GameListClickListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.selectGame(position);
    }
}
