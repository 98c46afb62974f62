/*
 * Routes touches on the board view. With tap navigation on, a press stops any engine, analysis and
 * autoplay, then steps forward on the right half of the view and back on the left half. Otherwise
 * touches go to the gesture handler unless touch is disabled.
 */
package app.packs.adminpgn;

import android.view.MotionEvent;
import android.view.View;

final class BoardTouchListener implements View.OnTouchListener {
    final PrincipalActivity activity;

    BoardTouchListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        if (activity.tapNavigation) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                // Only the horizontal position sets the direction. For a view 400 pixels wide, x
                // of 201 steps forward and x of 200 steps back.
                event.getY();
                if (activity.engineActive && (activity.engineForWhite || activity.engineForBlack)) {
                    activity.engineActive = false;
                    activity.engineThinking = false;
                    activity.playingEngine = false;
                    activity.stopEngine();
                }
                if (activity.analyzing) {
                    activity.stopAnalysis();
                    activity.analyzing = false;
                }
                if (activity.autoPlayOn) {
                    activity.autoPlayOn = false;
                    activity.stopAutoPlay();
                }
                // Toque en la mitad derecha o izquierda del tablero
                if (x > view.getWidth() / 2)
                    activity.stepForward();
                else {
                    // If the controls panel is gone, a back tap first restores it and clears the
                    // square selections and highlights.
                    if (activity.controlsPanel != null && activity.controlsPanel.getVisibility() == View.GONE) {
                        activity.restoreOptionalPanel();
                        activity.selectedSquares.clear();
                        activity.highlightedSquares.clear();
                    }
                    activity.stepBack();
                }
            }
            // In tap mode every event is consumed, including moves and releases, so none reach the
            // gesture handler.
            handled = true;

        }else if (!activity.touchDisabled)
            handled=activity.gestureHandler.handleTouch(event);
        return handled;
    }
}
