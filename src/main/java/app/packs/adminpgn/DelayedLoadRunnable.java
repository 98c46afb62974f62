/*
 * Runnable that defers PrincipalActivity.loadGameFromFile. It carries the file path, the start and
 * end indexes and the move count captured at construction, so the load runs when a handler
 * executes it rather than inline.
 */
package app.packs.adminpgn;

final class DelayedLoadRunnable implements Runnable {
    final PrincipalActivity activity;
    private final int startIndex;
    private final int endIndex;
    private final int moveCount;
    private final String path;

    DelayedLoadRunnable(PrincipalActivity activity, String path, int startIndex, int endIndex, int moveCount) {
        this.activity = activity;
        this.path = path;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.moveCount = moveCount;
    }

    @Override
    public final void run() {
        PrincipalActivity.loadGameFromFile(this.activity, this.path, this.startIndex, this.endIndex, this.moveCount);
    }
}
