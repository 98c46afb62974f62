/*
 * Applies a pick from the opening book list. It stops any engine play or analysis, records the
 * chosen book file and saves its label to preferences. It then recomputes book moves for the
 * current FEN position and shows them as text and arrows.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class OpeningBookListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final String[] names;

    OpeningBookListener(PrincipalActivity activity, String[] names) {
        this.activity = activity;
        this.names = names;
    }

    public void onClick(DialogInterface dialog, int which) {
        // && binds tighter than ||, so analysis alone is enough to stop the engine.
        if (activity.engineActive && (activity.engineForWhite || activity.engineForBlack) || activity.analyzing) {
            activity.engineActive = false;
            activity.playingEngine = false;
            activity.stopEngine();
            activity.engineThinking = false;
            activity.analyzing = false;
        }
        // Index 0 is the built-in book file; any other index takes its name from the names array
        // at the same index.
        if (which == 0)
            activity.bookFileName = "Libro.bin";
        else
            activity.bookFileName = names[which] + "";
        activity.selectedBook = which;
        if (which ==0) {
            activity.preferencesEditor.putString("cla_LibroAperturasElegido", "App " + activity.getString(R.string.rec_libro));
        }
        else
            activity.preferencesEditor.putString("cla_LibroAperturasElegido", activity.bookFileName);
        // commit writes the preferences synchronously, before the book moves are recomputed.
        activity.preferencesEditor.commit();
        // FEN field 6 is the full-move number and field 2 is the side to move. ply is a ply index:
        // move 3 gives 4 with white to move and 5 with black to move.
        int moveNumber = Integer.valueOf(activity.currentFen.split(" ")[5]);
        int ply = activity.currentFen.split(" ")[1].equals("w") ? (moveNumber * 2 - 2) : (moveNumber * 2 - 1);
        activity.updateBookMoves();
        String bookMovesText = "";
        // Text is stored under the ply only when book moves exist. With none, the label and arrows
        // are cleared, but any earlier entry for that ply stays in bookTexts.
        if (activity.bookMoveNames.size() > 0) {
            bookMovesText = activity.getString(R.string.rec_libro) + ": " + activity.bookMoveNames.toString();
            activity.bookTexts.put(ply, bookMovesText);
        }
        activity.bookText = bookMovesText;
        activity.bookTextView.setText(bookMovesText);
        if (activity.bookArrows.size() > 0)
            activity.drawBookArrows();
        else {
            ChessBoardView.clearOpeningArrows(activity.boardView);
            activity.boardView.invalidate();
        }
        dialog.dismiss();
    }
}
