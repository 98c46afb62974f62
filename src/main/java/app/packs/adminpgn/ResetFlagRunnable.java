/*
 * When run, sets backPressedOnce back to false and does nothing else.
 */
package app.packs.adminpgn;

final class ResetFlagRunnable implements Runnable {
    final PrincipalActivity activity;

    ResetFlagRunnable(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void run() {
        activity.backPressedOnce = false;
    }
}
