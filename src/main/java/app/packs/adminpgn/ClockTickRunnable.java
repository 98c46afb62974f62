/*
 * Auto-play tick: if the engine is active it clears engineThinking, then calls
 * highlightOrAutoAdvance with -1. While autoPlayOn is set it reposts autoPlayRunnable after
 * autoPlaySeconds times 1000 ms, so 3 gives 3000.
 */
package app.packs.adminpgn;

final class ClockTickRunnable implements Runnable {
    final PrincipalActivity activity;

    ClockTickRunnable(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.engineActive) {
            this.activity.engineThinking = false;
        }
        PrincipalActivity.highlightOrAutoAdvance(this.activity, -1);
        if (this.activity.autoPlayOn) {
            this.activity.autoPlayHandler.postDelayed(this.activity.autoPlayRunnable, this.activity.autoPlaySeconds * 1000);
        }
    }
}
