/*
 * Launches PrincipalActivity from a launcher intent under Robolectric, runs the main looper's
 * pending tasks, and checks the start position both as the FEN and as the board view's grid of
 * characters.
 */
package app.packs.adminpgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentShowsTheStartPosition() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        // Runs tasks posted during setup, so the position is in place before it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", activity.currentFen);
        assertSame(activity, activity.boardView.getContext());
        // board is indexed rank first, and rank 0 holds White's back rank. Upper case is White,
        // lower case is Black and v is an empty square, so board[0][4] is K.
        String[] ranks = {"RNBQKBNR", "PPPPPPPP", "vvvvvvvv", "vvvvvvvv", "vvvvvvvv", "vvvvvvvv", "pppppppp", "rnbqkbnr"};
        for (int rank = 0; rank < 8; rank++) {
            StringBuilder shown = new StringBuilder();
            for (int file = 0; file < 8; file++) shown.append(activity.boardView.board[rank][file]);
            assertEquals(ranks[rank], shown.toString());
        }
    }
}
