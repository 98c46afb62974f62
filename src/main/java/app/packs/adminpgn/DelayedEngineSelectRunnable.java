/*
 * Deferred engine selection that EngineOptionClickListener posts 20 ms after an engine with no
 * saved settings is picked. It selects the engine at the stored list index with mode argument 1.
 */
package app.packs.adminpgn;

final class DelayedEngineSelectRunnable implements Runnable {
    final EngineOptionClickListener owner;
    private final CharSequence[] engineNames;
    private final int index;
    private final String category;

    DelayedEngineSelectRunnable(EngineOptionClickListener owner,
                                CharSequence[] engineNames, int index, String category) {
        this.owner = owner;
        this.engineNames = engineNames;
        this.index = index;
        this.category = category;
    }

    @Override
    public final void run() {
        // The name is read from the array only when this runs, and string concatenation turns the
        // CharSequence into a String.
        PrincipalActivity.selectEngine(owner.activity,
                "" + engineNames[index], category, 1);
    }
}
