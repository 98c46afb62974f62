package app.packs.adminpgn;

import java.util.ArrayList;

/**
 * Updates the engine text views from values captured at construction. Empty strings leave the
 * current text in place.
 */
final class ShowTextRunnable implements Runnable {
    final PrincipalActivity activity;
    private final boolean showText;
    private final String text;
    private final ArrayList list;
    private final String lastText;

    ShowTextRunnable(PrincipalActivity principalActivity, boolean showText, String text, ArrayList list, String lastText) {
        activity = principalActivity;
        this.showText = showText;
        this.text = text;
        this.list = list;
        this.lastText = lastText;
    }

    public final void run() {
        if (showText && !text.equals("")) {
            activity.engineLineView.setText(text);
            // Arrows reach the board only when arrowCount is positive.
            if (activity.arrowCount > 0) ChessBoardView.setAnalysisMoves(activity.boardView, list);
        }
        // The else belongs to the inner if. Output is cleared when it is visible but hidden, and
        // left alone when it is not visible.
        if (activity.engineOutputVisible) if (!activity.engineOutputHidden) {
            if (!lastText.equals("")) {
                activity.engineOutputView.setText(lastText);
                activity.engineOutput = lastText;
            }
        } else {
            activity.engineOutputView.setText("");
            activity.engineOutput = "";
        }
    }
}
