package app.packs.adminpgn;

final class DelayedActionRunnable implements Runnable {
    final PrincipalActivity activity;
    private final String text;
    private final int code;
    private final String extra;

    DelayedActionRunnable(PrincipalActivity principalActivity, String text, int code, String extra) {
        activity = principalActivity;
        this.text = text;
        this.code = code;
        this.extra = extra;
    }

    public final void run() {
        // A set skipNextEngineUpdate drops exactly one update and is then reset. Otherwise the
        // update runs only while the engine is not closing, with engineBusy cleared first.
        if (!activity.skipNextEngineUpdate) {
            if (!activity.engineClosing) {
                activity.engineBusy = false;
                activity.handleEngineMove(text, code);
            }
        } else
            activity.skipNextEngineUpdate = false;
    }
}
