/*
 * Delivers an engine move later: when run, it passes the stored move and slot to handleEngineMove,
 * unless the update is to be skipped or the engine is closing.
 */
package app.packs.adminpgn;

final class DelayedActionRunnable implements Runnable {
    final PrincipalActivity activity;
    private final String move;
    private final int slot;
    private final String fen;

    DelayedActionRunnable(PrincipalActivity principalActivity, String move, int slot, String fen) {
        activity = principalActivity;
        this.move = move;
        this.slot = slot;
        this.fen = fen;
    }

    public final void run() {
        // A pending skip is used up by this single run and then reset, so only one delivery is
        // dropped.
        if (!activity.skipNextEngineUpdate) {
            if (!activity.engineClosing) {
                activity.engineBusy = false;
                activity.handleEngineMove(move, slot);
            }
        } else
            activity.skipNextEngineUpdate = false;
    }
}
