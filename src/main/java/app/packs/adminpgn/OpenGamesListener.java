/*
 * Opens PartidasActivity for the current file with request code 2300, passing the selected game
 * number, its list index and the file path. It also sets inSubActivity, which makes
 * ConnectionCheckRunnable skip its download while set.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenGamesListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    OpenGamesListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Refused with no items, or with exactly one item and no game loaded; two or more items
        // always open the list.
        if (this.activity.gameListAdapter.items.size() <= 1 && (this.activity.gameListAdapter.items.size() != 1 || !this.activity.gameLoaded)) {
            this.activity.showMessage(this.activity.getString(R.string.rec_lista_sin_partidas), true);
        } else {
            this.activity.inSubActivity = true;
            Intent intent = new Intent(this.activity.getApplicationContext(), PartidasActivity.class);
            intent.putExtra("cla_PartidaSel", this.activity.selectedGameNumber);
            intent.putExtra("cla_PartidaSelLista", this.activity.selectedGameIndex);
            intent.putExtra("cla_Fichero", this.activity.currentFilePath);
            this.activity.startActivityForResult(intent, 2300);
        }
    }
}
