/*
 * Robolectric test that opens the clock from the menu, advances the paused main looper's fake time
 * and reads each side's elapsed time from the clock text, then closes the clock again.
 */
package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    /**
     * Runs all main-looper work due within the given whole seconds, so clock ticks fire without
     * real waiting.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** File menu 5 shows the clock; time runs for the side to move; the item again hides it. */
    @Test
    public void clockRunsForSideToMoveAndHides() {
        PrincipalActivity a = BoardTest.start();
        BoardTest.menu(a, 0, 2, 5);
        assertEquals(View.VISIBLE, a.clockView.getVisibility());
        idle(3);
        assertEquals(a.getString(R.string.clock_text, "0:03", "0:00"), a.clockView.getText().toString());
        BoardTest.play(a, "e2e4");
        idle(2);
        // After e2e4 the first time stays at 0:03 while the two new seconds go to the side now to
        // move, and clockTimes holds one entry for the one move.
        assertEquals(a.getString(R.string.clock_text, "0:03", "0:02"), a.clockView.getText().toString());
        assertEquals(1, a.clockTimes.size());
        BoardTest.menu(a, 0, 2, 5);
        idle(1);
        assertEquals(View.GONE, a.clockView.getVisibility());
        assertFalse(a.clockRunning);
    }
}
