/*
 * Runnable that redraws the board with updateBoardView and then refreshes the move list, in that
 * order.
 */
package app.packs.adminpgn;

final class RefreshRunnable2 implements Runnable {
    final PrincipalActivity activity;

    RefreshRunnable2(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.updateBoardView();
        this.activity.refreshMoveList();
    }
}
