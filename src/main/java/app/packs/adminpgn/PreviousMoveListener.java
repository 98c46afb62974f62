/*
 * Selects the previous game in the game list and loads its moves: it halts analysis if running,
 * decrements selectedGameIndex, reads the game number from that list item, stores it according to
 * the list source, updates the list highlight and clears the per-game lists before LoadMoveTask
 * reads the game from the current file. At index 0 or -1 nothing is loaded.
 */
package app.packs.adminpgn;

import android.view.View;
import android.widget.BaseAdapter;

final class PreviousMoveListener implements View.OnClickListener {

	final PrincipalActivity activity;

	PreviousMoveListener(PrincipalActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.notationScroll != null && activity.notationScroll.getVisibility() == View.GONE) {
			activity.refreshMoveList();
			activity.notationStarts.clear();
			activity.notationEnds.clear();
		}
		if (activity.selectedGameIndex > 0) {
			if (activity.analyzing) {
				activity.analyzing = false;
				activity.engineStopped = true;
				activity.stopAnalysis();
			}
			activity.prepareForChange();
			activity.selectedGameIndex--;
			// The game number is the first space-separated token of the item's first line, e.g. an
			// item starting "15 ..." gives 15.
			Integer gameNumber = Integer.valueOf(activity.gameListAdapter.items.get(activity.selectedGameIndex).split("\n")[0].split(" ")[0]);
			// listSource 1 stores the number in selectedGameNumber, 2 in filteredSelectedGame; any
			// other value stores it in neither.
			if (activity.listSource == 1) {
				activity.selectedGameNumber = gameNumber;
			} else if (activity.listSource == 2) {
				activity.filteredSelectedGame = gameNumber;
			}
			PartidasAdapter.setSelectedIndex(activity.selectedGameIndex);
			((BaseAdapter)activity.gameListView.getAdapter()).notifyDataSetChanged();
			activity.gameListView.setSelection(activity.selectedGameIndex);
			// All per-game lists are emptied before the load task is started.
			activity.gameMoves.clear();
			activity.gameFens.clear();
			activity.gameComments.clear();
			activity.gameNags.clear();
			activity.gameVariations.clear();
			activity.gameClocks.clear();
			activity.gameEvaluations.clear();
			activity.gameAnnotations.clear();
			// The task receives the file path and the game number minus one as strings, e.g. game
			// 15 is passed as "14".
			new LoadMoveTask(activity).execute(activity.currentFilePath, String.valueOf(gameNumber - 1));
		}
		// Mostrar aviso si no hay partida seleccionada
		if (activity.selectedGameIndex == -1 && activity.gameListAdapter.items.size() > 1) {
			activity.showMessage(activity.getString(R.string.rec_no_partida_sel), true);
		}
	}
}
