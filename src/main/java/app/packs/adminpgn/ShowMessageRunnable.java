package app.packs.adminpgn;

/**
 * Shows a message through showMessage when posted. The position and extra string it also holds
 * are not used.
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
        activity.showMessage(text, true);
    }
}
