/*
 * Acts on a tapped row of the engine move list. Row 0 calls highlightOrAutoAdvance with -1, and
 * any other row jumps to the move index stored in its entry.
 */
package app.packs.adminpgn;

final class DelayedItemRunnable implements Runnable {
    final DelayedItemClickListener outer;
    private final int index;

    DelayedItemRunnable(DelayedItemClickListener listener, int index) {
        outer = listener;
        this.index = index;
    }

    public final void run() {
        if (index == 0) {
            PrincipalActivity.highlightOrAutoAdvance(outer.activity, -1);
        } else {
            // The current from and to squares are copied into the saved fields before goToMove
            // runs.
            outer.activity.savedFromRow = outer.activity.moveFromRow;
            outer.activity.savedFromColumn = outer.activity.moveFromColumn;
            outer.activity.savedToRow = outer.activity.moveToRow;
            outer.activity.savedToColumn = outer.activity.moveToColumn;
            // entries hold the move index after "=="
            outer.activity.goToMove(Integer.valueOf(((String)outer.activity.engineMoveItems.get(index)).split("==")[1]).intValue());
            // For example, an entry "x==12" goes to move 12 and then passes 12 to
            // highlightOrAutoAdvance.
            PrincipalActivity.highlightOrAutoAdvance(outer.activity, Integer.valueOf(((String)outer.activity.engineMoveItems.get(index)).split("==")[1]));
        }
    }
}
