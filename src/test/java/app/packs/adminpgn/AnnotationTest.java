/*
 * Checks automatic engine evaluation from start to end: a four-move game is loaded, Stockfish is
 * chosen through the engine menu, analysis is started from the controls panel and awaited, then
 * the collected annotations are written into the move text and undone again. Dialogs are driven
 * with the pick, press, last, find and waitFor helpers from EngineTest, and each test's engines
 * are released afterwards.
 */
package app.packs.adminpgn;

import static app.packs.adminpgn.EngineTest.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnnotationTest {
    PrincipalActivity a = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

    @After
    public void quitEngines() {
        a.releaseEngines();
    }

    /**
     * Clicks main menu entry item, then picks entry choice in the list dialog that opens.
     */
    void mainMenu(int item, int choice) {
        new MenuClickListener(a).onClick(null, item);
        pick(choice);
    }

    @Test
    public void evaluatedGameShownWithCommentsThenRestored() throws Exception {
        ShadowLooper.idleMainLooper();
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("cla_NivelEvaluarPosicion", "2").commit();
        a.loadGame("1. f3 e5 2. g4 Nc6 *", true, false);
        String before = a.movesText;
        PrincipalActivity.showEngineMenu(a);
        pick(3);
        pick(0);
        pick(a.engineOptionList().indexOf("Stockfish"));
        // When picking the engine did not leave a list dialog, two confirmations are accepted with
        // OK first.
        if (last().getListView() == null) {
            press(DialogInterface.BUTTON_POSITIVE);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        find(a.controlsPanel, Button.class, a.getString(R.string.rec_boton_motor)).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(waitFor(() -> !a.autoAnalysis));
        assertEquals(5, a.annotations.size());
        mainMenu(11, 1);
        mainMenu(11, 0);
        String shown = a.movesText;
        assertTrue(shown, shown.matches("1\\.f3 \\{[-+.0-9]+\\} .*2\\.g4 \\{#-1\\} \\(2\\.\\w+\\) 2\\.\\.\\.Nc6 \\{[-+.0-9]+\\} \\(2\\.\\.\\.Qh4#\\) \\*"));
        // Showing the annotations moves them into the text, so both pending lists must end empty.
        assertTrue(a.annotations.isEmpty() && a.insertedMoves.isEmpty());
        mainMenu(6, 3);
        assertEquals(before, a.movesText);
    }
}
