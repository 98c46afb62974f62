package app.packs.adminpgn;

/**
 * Bundles a message, a position and an extra string so they reach access$8600 together when
 * posted.
 */
final class ShowMessageRunnable implements Runnable {
    final PrincipalActivity activity;
    private final String text;
    private final int position;
    private final String extra;

    ShowMessageRunnable(PrincipalActivity principalActivity, String text, int position, String extra) {
        activity = principalActivity;
        this.text = text;
        this.position = position;
        this.extra = extra;
    }

    public final void run() {
        PrincipalActivity.access$8600(activity, text, position, extra);
    }
}
