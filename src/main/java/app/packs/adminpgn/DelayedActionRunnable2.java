/*
 * When run, passes its captured key, text and delay to PrincipalActivity.showEngineSlotText. The
 * call happens later on the handler's thread, with values fixed at construction.
 */
package app.packs.adminpgn;

final class DelayedActionRunnable2 implements Runnable {
    final PrincipalActivity activity;
    private final String key;
    private final String text;
    private final int delayMs;

    DelayedActionRunnable2(PrincipalActivity activity, String key, String text, int delayMs) {
        this.activity = activity;
        this.key = key;
        this.text = text;
        this.delayMs = delayMs;
    }

    @Override
    public final void run() {
        PrincipalActivity.showEngineSlotText(activity, key, text, delayMs);
    }
}
