/*
 * Runnable whose only effect is setting the PartidasActivity busy flag back to false.
 */
package app.packs.adminpgn;

final class ResetFlagTask implements Runnable {
    final PartidasActivity activity;

    ResetFlagTask(PartidasActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.busy = false;
    }
}
