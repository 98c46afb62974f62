package app.packs.adminpgn;

/**
 * Cancels any running engine search, then plays the book move or, with none, starts an engine
 * search. Mode 1 maps to argument 2; any other mode maps to 1.
 */
final class ReloadBookRunnable implements Runnable {
    final PrincipalActivity activity;
    private final int ply;
    private final int mode;

    ReloadBookRunnable(PrincipalActivity activity, int ply, int mode) {
        this.activity = activity;
        this.ply = ply;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Cancels the previous search, allowing interruption, so two searches never update the UI
        // at once.
        if (activity.engineSearchTask != null) {
            activity.engineSearchTask.cancel(true);
        }
        activity.updateBookMoves();
        String bookMove = activity.getBookMove();
        // With no book move, a new EngineAnalysisTask searches instead.
        if (!bookMove.equals("")) {
            activity.bookTexts.put(ply, activity.getString(R.string.rec_libro) + ": " + activity.bookMoveNames.toString());
            if (mode == 1) {
                activity.handleEngineMove(bookMove, 2);
            } else {
                activity.handleEngineMove(bookMove, 1);
            }
        } else {
            activity.engineSearchTask = new EngineAnalysisTask(activity, (byte) 0);
            if (mode == 1) {
                activity.engineSearchTask.execute(new Integer[]{Integer.valueOf(2)});
            } else {
                activity.engineSearchTask.execute(new Integer[]{Integer.valueOf(1)});
            }
        }
    }
}
