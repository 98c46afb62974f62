package app.packs.adminpgn;

/**
 * Runnable that calls the activity's refreshView when run.
 */
final class UpdateRunnable implements Runnable {
    final PrincipalActivity activity;

    UpdateRunnable(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void run() {
        activity.refreshView();
    }
}
