/*
 * Posted 50 ms after main menu option 6 prepares an engine match; it starts that match.
 */
package app.packs.adminpgn;

final class DelayedRefreshRunnable implements Runnable {
    final MainMenuClickListener owner;

    DelayedRefreshRunnable(MainMenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.activity.startEngineMatch();
    }
}
