package app.packs.adminpgn;

/**
 * Carries the chosen item index to goToChosenMove once the delay has passed.
 */
final class DelayedClickRunnable implements Runnable {
    private final int which;
    final DelayedDismissListener owner;

    DelayedClickRunnable(DelayedDismissListener owner, int which) {
        this.owner = owner;
        this.which = which;
    }

    @Override
    public void run() {
        owner.activity.goToChosenMove(which);
    }
}
