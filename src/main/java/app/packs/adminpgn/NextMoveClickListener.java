/*
 * Moves to the next game in the loaded game list. It restores a hidden controls panel, stops any
 * running analysis, advances the selected index by one and records the game number for the current
 * list source. It then scrolls the list, clears every board marking and starts a LoadMoveTask for
 * that game from the current file. With no selection and more than one game, it shows a message
 * instead.
 */
package app.packs.adminpgn;

import android.view.View;
import android.widget.BaseAdapter;

final class NextMoveClickListener implements android.view.View.OnClickListener {
    final PrincipalActivity activity;

    NextMoveClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void onClick(View view) {
        if (activity.controlsPanel != null && activity.controlsPanel.getVisibility() == View.GONE) {
            activity.restoreOptionalPanel();
            activity.engineMoveItems.clear();
            activity.engineMoveScores.clear();
        }
        // Runs only when a game is selected and it is not the last one. With 5 entries, index 3
        // advances to 4, but index 4 does nothing.
        if (activity.selectedGameIndex >= 0 && activity.selectedGameIndex < -1 + activity.gameListAdapter.items.size()) {
            // A running analysis is stopped, and engineStopped is set along with the call to
            // stopEngine.
            if (activity.analyzing) {
                activity.analyzing = false;
                activity.engineStopped = true;
                activity.stopEngine();
            }
            activity.clearAnalysis();
            activity.selectedGameIndex = 1 + activity.selectedGameIndex;
            // the game number is the first word of the entry's first line
            int gameNumber = Integer.valueOf(activity.gameListAdapter.items.get(activity.selectedGameIndex).split("\n")[0].split(" ")[0]).intValue();
            // listSource 1 stores the number in selectedGameNumber and 2 stores it in
            // filteredSelectedGame; any other value stores nothing.
            if (activity.listSource == 1) activity.selectedGameNumber = gameNumber;
            else
            if (activity.listSource == 2) activity.filteredSelectedGame = gameNumber;
            PartidasAdapter.setSelectedIndex(activity.selectedGameIndex);
            ((BaseAdapter)activity.gameListView.getAdapter()).notifyDataSetChanged();
            activity.gameListView.setSelection(activity.selectedGameIndex);
            activity.arrowsFrom.clear();
            activity.arrowsTo.clear();
            activity.arrowColors.clear();
            activity.markedSquares.clear();
            activity.markColors.clear();
            activity.highlightedSquares.clear();
            activity.annotationSquares.clear();
            activity.annotationColors.clear();
            // The task gets the file path and the zero-based game index, so game number 7 is
            // passed as "6".
            String params[] = new String[2];
            params[0] = activity.currentFilePath;
            params[1] = String.valueOf(gameNumber - 1);
            (new LoadMoveTask(activity)).execute(params);
        }
        // Checked after the advance, so it fires only when no game was selected to begin with.
        if (activity.selectedGameIndex == -1 && activity.gameListAdapter.items.size() > 1) activity.showMessage(activity.getString(R.string.rec_no_partida_sel), true);
    }
}
