/*
 * Handles a dialog button that either shuts the activity down or opens the game list screen. If
 * the game-list condition holds, it empties the list, stops and closes whichever engines are
 * active, resets analysis state, saves preferences, cancels any background tasks and finishes the
 * activity. Otherwise it starts PartidasActivity for a result, passing the selected game and the
 * file.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

final class CloseGameClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    CloseGameClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Exits when the list is empty, when it has one entry and no game is loaded, or when
        // showGameList is set and gameListState is not 0 (the second clause reduces to that).
        // Example: two entries with showGameList false take the else branch.
        if (!(activity.gameListAdapter.items.size() > 1 || activity.gameListAdapter.items.size() == 1 && activity.gameLoaded)
                || activity.showGameList && (!activity.showGameList || activity.gameListState != 0)) {
            activity.gameListAdapter.items.clear();
            // stopEngines runs once for both engines, before either is closed, and the busy and
            // ready flags are cleared with it.
            if (activity.firstEngineActive || activity.secondEngineActive) {
                activity.stopEngines();
                activity.engineBusy = false;
                activity.engineReady = false;
            }
            if (activity.firstEngineActive) {
                activity.firstEngine.stopSearch();
                activity.firstEngine.close();
            }
            if (activity.secondEngineActive) {
                activity.secondEngine.stopSearch();
                activity.secondEngine.close();
            }
            activity.analyzing = false;
            activity.pendingCommands.clear();
            activity.pendingCommand = "";
            activity.clearAnalysis();
            activity.savePreferences();
            // Each task is cancelled only if it was created, and cancel(true) may interrupt one
            // that is running.
            if (activity.engineSearchTask != null) activity.engineSearchTask.cancel(true);
            if (activity.loadTask != null) activity.loadTask.cancel(true);
            if (activity.saveTask != null) activity.saveTask.cancel(true);
            if (activity.keepScreenOn) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // exiting is set before the dialog closes and the activity finishes.
            activity.exiting = true;
            if (activity.bannerView != null) activity.bannerView.removeAllViewsInLayout();
            dialog.dismiss();
            activity.finish();
        } else {
            activity.returningFromList = true;
            Intent intent = new Intent(activity.getApplicationContext(), PartidasActivity.class);
            // Stays -1 when nothing is selected. selectedGameNumber is used ahead of
            // filteredSelectedGame whenever it is 0 or more.
            int gameNumber = -1;
            if (activity.selectedGameNumber >= 0) gameNumber = activity.selectedGameNumber;
            else
            if (activity.filteredSelectedGame >= 0) gameNumber = activity.filteredSelectedGame;
            intent.putExtra("cla_PartidaSel", gameNumber);
            intent.putExtra("cla_PartidaSelLista", activity.selectedGameIndex);
            intent.putExtra("cla_Fichero", activity.currentFilePath);
            // Request code 2300 identifies this result when the list screen returns.
            activity.startActivityForResult(intent, 2300);
        }
    }
}
