/*
 * Holds one square's state for ChessBoardView. Its coordinates are fixed at construction, its
 * bounds and paint are replaced or updated while drawing, and the view toggles its two flags. Hit
 * testing is a plain bounds check.
 */
package app.packs.adminpgn;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One square of ChessBoardView: its file and rank (rank-1-first), its screen bounds (set by
 * onDraw), its fill paint and the selection / move-guide marks the view toggles.
 */
final class BoardSquare {
    final int file;
    final int rank;
    // Replaced by onDraw when the squares are rebuilt; empty until the first draw, so a touch
    // before that hits nothing.
    Rect bounds = new Rect();
    Paint paint = new Paint();
    boolean selected;
    boolean guideMarked;

    BoardSquare(int file, int rank) {
        this.file = file;
        this.rank = rank;
        this.paint.setStyle(Paint.Style.FILL);
    }

    /** a1 (file 0, rank 0) is dark, as on a real board. */
    final boolean isDark() {
        // Example: b1 is (1, 0), sum 1, so it is light; a1 sums to 0, so it is dark.
        return (file + rank) % 2 == 0;
    }

    final boolean contains(int x, int y) {
        return bounds.contains(x, y);
    }
}
