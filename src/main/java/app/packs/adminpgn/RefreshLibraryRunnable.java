/*
 * Loads the opening book at the given path, refreshes the book moves for the current position and
 * shows them in the book label. When moves exist, the text is also cached under the last
 * positionHistory index. With none, the label is emptied. Book arrows are drawn only when some
 * exist.
 */
package app.packs.adminpgn;

final class RefreshLibraryRunnable implements Runnable {
    final PrincipalActivity activity;
    private final String path;

    RefreshLibraryRunnable(PrincipalActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void run() {
        String libText = "";
        activity.loadBook(path);
        activity.updateBookMoves();
        if (activity.bookMoveNames.size() > 0) {
            libText = activity.getString(R.string.rec_libro) + ": " + activity.bookMoveNames.toString();
            activity.bookTexts.put(activity.positionHistory.size() - 1, libText);
        }
        activity.bookText = libText;
        activity.bookTextView.setText(libText);
        if (activity.bookArrows.size() > 0) {
            activity.drawBookArrows();
        }
    }
}
