package app.packs.adminpgn;

/**
 * Runnable that calls the activity's access$3700 when run.
 */
final class UpdateRunnable implements Runnable {
    final PrincipalActivity activity;

    UpdateRunnable(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void run() {
        PrincipalActivity.access$3700(activity);
    }
}
