/*
 * Reads one game off the UI thread through activity.readGame, using a path and a 0-based index
 * given as strings, then either shows the game's text or, when the result is empty, the
 * file-not-found message.
 */
package app.packs.adminpgn;

import android.os.AsyncTask;

/**
 * Loads one game of a PGN file in the background and shows it. execute(path, index) takes the
 * 0-based index of the game in the file (game number minus one).
 */
final class LoadMoveTask extends AsyncTask<String, Void, String> {

    final PrincipalActivity activity;

    LoadMoveTask(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        // A missing path or index gives "", which onPostExecute reports as not found.
        if (params == null || params.length < 2 || params[0] == null) return "";
        int index;
        try {
            // The index may carry spaces around it. Text that is not a number gives "".
            index = Integer.parseInt(params[1].trim());
        } catch (NumberFormatException e) {
            return "";
        }
        return activity.readGame(params[0], index);
    }

    @Override
    protected void onPostExecute(String game) {
        // A null or blank game is treated as a game that was not found.
        if (game == null || game.trim().equals("")) {
            activity.showMessage(activity.getString(R.string.rec_fichero_no_encontrado), true);
            return;
        }
        activity.showGameText(game);
    }
}
