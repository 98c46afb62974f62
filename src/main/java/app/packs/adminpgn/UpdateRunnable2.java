/*
 * Runnable whose only work is redrawing the board through updateBoardView.
 */
package app.packs.adminpgn;

final class UpdateRunnable2 implements Runnable {
    final PrincipalActivity activity;

    UpdateRunnable2(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.updateBoardView();
    }
}
