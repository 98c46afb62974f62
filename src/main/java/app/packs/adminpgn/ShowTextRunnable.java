/*
 * Pushes engine text to the screen: first the engine line view and, when arrows are enabled, the
 * board's analysis arrows, then the text of the full output panel.
 */
package app.packs.adminpgn;

import java.util.ArrayList;

final class ShowTextRunnable implements Runnable {
    final PrincipalActivity activity;
    private final boolean showText;
    private final String text;
    private final ArrayList arrows;
    private final String output;

    ShowTextRunnable(PrincipalActivity principalActivity, boolean showText, String text, ArrayList arrows, String output) {
        activity = principalActivity;
        this.showText = showText;
        this.text = text;
        this.arrows = arrows;
        this.output = output;
    }

    public final void run() {
        // Empty text leaves the line view and the arrows as they were.
        if (showText && !text.equals("")) {
            activity.engineLineView.setText(text);
            // Arrows are passed to the board only when arrowCount is above 0.
            if (activity.arrowCount > 0) ChessBoardView.setAnalysisMoves(activity.boardView, arrows);
        }
        // The else pairs with the engineOutputHidden check. When the output is visible but hidden,
        // the view and the cached output are cleared. When it is shown, only non-empty output
        // replaces them, so an empty update keeps the last text. When it is not visible, nothing
        // changes.
        if (activity.engineOutputVisible) if (!activity.engineOutputHidden) {
            if (!output.equals("")) {
                activity.engineOutputView.setText(output);
                activity.engineOutput = output;
            }
        } else {
            activity.engineOutputView.setText("");
            activity.engineOutput = "";
        }
    }
}
